/*
 * Sends one payment request. It first suspends until PaymentCallback receives headers built from
 * the request token. It then picks the pay URL from the simulator, simulator-stage and UAT meta
 * flags plus the payment mode. Finally it posts the payment-mode payload and SDK context as one
 * JSON body through the factory's HttpClient.
 */
package sdk.payment

import network.ApiEnvironments.Environment
import network.ApiResponse
import network.HttpClient
import network.HttpClientFactory
import network.HttpRequests
import core.DataFactory
import core.PaymentReporter
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import com.valdano.intent.sdk.api.B2BPGRequest
import kotlin.coroutines.suspendCoroutine
import models.JsonBody
import models.ObjectBody
import data.SdkContext
import org.json.JSONObject
import utils.SdkFlags

object PaymentApi {
    suspend fun sendPayment(
        factory: DataFactory,
        paymentRequest: B2BPGRequest,
        sdkContext: SdkContext
    ): ApiResponse? {
        val headers = suspendCoroutine<MutableMap<String?, String?>?> { cont ->
            HttpRequests.execute(
                factory,
                mutableMapOf<String?, String?>().apply {
                    // The token gets the prefix "O-Bearer " when PaymentReporter.usesOBearer is
                    // true, otherwise "Bearer ".
                    put(
                        "Authorization",
                        (if (PaymentReporter.usesOBearer(factory)) "O-Bearer " else "Bearer ") + paymentRequest.token
                    )
                }, PaymentCallback(cont)
            )
        }
        val client: HttpClient = HttpClientFactory.getClient(factory)

        // paymentMode is a string, so it is matched against the enum constant's name.
        val subPath: String =
            if (paymentRequest.paymentMode == B2bPgPaymentModeType.PAY_PAGE.name) "/checkout" else "/payments"
        val isUat: Boolean = SdkFlags.orDefault(
            DataFactory.getMeta<Boolean?>("com.valdano.android.sdk.isUAT")
        )
        val apiPrefix = if (isUat) "/apis/b2b-pg" else "/apis/pg"
        val payPath = subPath + "/v2/sdk/pay"
        val isSimulator: Boolean = SdkFlags.orDefault(
            DataFactory.getMeta<Boolean?>("com.valdano.android.sdk.isSimulator")
        )
        val isSimulatorStage: Boolean = SdkFlags.orDefault(
            DataFactory.getMeta<Boolean?>("com.valdano.android.sdk.isSimulatorStage")
        )
        val apiEnvironment: Environment
        // The simulator flag overrides the UAT flag. With simulator true, stage false and mode
        // PAY_PAGE, the URL is the SIMULATOR_UAT url followed by
        // "/apis/pg-sandbox/checkout/v2/sdk/pay".
        val payUrl = if (isSimulator) {
            apiEnvironment = if (isSimulatorStage) Environment.SIMULATOR_STAGE else Environment.SIMULATOR_UAT
            apiEnvironment.url + "/apis/pg-sandbox" + payPath
        } else {
            // With simulator false, UAT true and any other mode, the URL is the API_UAT url
            // followed by "/apis/b2b-pg/payments/v2/sdk/pay".
            apiEnvironment = if (isUat) Environment.API_UAT else Environment.API_PRODUCTION
            apiEnvironment.url + apiPrefix + payPath
        }

        val body: JsonBody = factory.get(ObjectBody::class.java)
        // The payload must be JSON object text. Otherwise the JSONObject constructor throws
        // JSONException, which is not caught here.
        val paymentModeObject = JSONObject(paymentRequest.payload)
        body.put("paymentMode", paymentModeObject)
        body.put("sdkContext", sdkContext.toJsonObject())
        val json = body.toJsonString()
        return client.send(payUrl, headers, json, false)
    }
}
