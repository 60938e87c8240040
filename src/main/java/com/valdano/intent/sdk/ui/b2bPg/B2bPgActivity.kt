/*
 * Runs a gateway payment screen. It takes the merchant request from the Parcelable extra, or else
 * parses it from the raw JSON extra, and records the payment. It then posts the request to the
 * gateway in a coroutine and, back on the main thread, opens the URL from the answer or cancels.
 * Bad raw JSON cancels the screen at once.
 */
package com.valdano.intent.sdk.ui.b2bPg

import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.ui.UpiIntentActivity
import data.SdkContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.json.JSONException
import org.json.JSONObject
import rentalix.PaymentTarget
import sdk.payment.PaymentApi
import util.SdkApi

/** A gateway payment: sends the merchant's request to the gateway and opens the URL it answers. */
@Suppress("DEPRECATION")
class B2bPgActivity : UpiIntentActivity(), PaymentTarget<B2BPGRequest> {

    override fun start() {
        val packageName = intent.getStringExtra("openIntentWithApp")
        val rawRequest = intent.getStringExtra("B2B_PG_Response")
        try {
            val request = intent.getParcelableExtra<B2BPGRequest>("request") ?: B2BPGRequest.fromJson(rawRequest!!)
            startPayment(
                dataFactory, request.orderId, packageName, request.paymentMode, rawRequest ?: request.toString(),
                if (rawRequest == null) SdkApi.PG_PAY else SdkApi.PG_PAY_DIRECT
            )
            val sdkContext = intent.getParcelableExtra<SdkContext>("sdk_context")!!
            suspend { PaymentApi.sendPayment(dataFactory, request, sdkContext) }
                .startCoroutine(Continuation(EmptyCoroutineContext) { result ->
                    val url = result.getOrNull()?.takeIf { it.code in 200..299 }?.body
                        ?.let { runCatching { JSONObject(it).getString("url") }.getOrNull() }
                    // A failed call, a code outside 2xx, or a body without a url string each
                    // cancel the screen. Otherwise the URL opens in the app named by
                    // openIntentWithApp, or in any matching app when that name is null.
                    runOnUiThread { if (url == null) cancel() else openForResult(url, packageName) }
                })
        } catch (e: JSONException) {
            cancel()
        }
    }
}
