/*
 * Robolectric tests of gateway-backed payments run against the local gateway server. A
 * B2BPGRequest or raw JSON goes to a /v2/sdk/pay endpoint, and the URL in the gateway's answer is
 * opened for result. The tests check which path and Authorization header each case used. The pay
 * helper drives PaymentApi.sendPayment directly as a suspend call, and assertCanceled checks how
 * the screen ends when no payment request can be made.
 */
package com.valdano.intent.sdk.api

import android.app.Activity
import com.valdano.intent.sdk.api.TestSdk.PAYMENTS_APP
import com.valdano.intent.sdk.api.TestSdk.app
import core.SdkCore
import data.SdkContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.payment.PaymentApi
import stubs.GatewayServerStub
import stubs.PaymentsAppStub

@RunWith(RobolectricTestRunner::class)
class GatewayPaymentTest {

    private val gateway = GatewayServerStub()
    private val upiIntent = JSONObject().put("type", "UPI_INTENT").put("pa", "shop@upi").put("tr", "ORDER1")

    @After
    fun stopGateway() = gateway.close()

    @Test
    fun requestObjectPaysTheLinkThatTheGatewayAnswers() {
        TestSdk.init(gateway.baseUrl)
        val paymentsApp = PaymentsAppStub(PAYMENTS_APP).install()
        val request = B2BPGRequest("ORDER1", "TOKEN1", "UPI_INTENT", upiIntent.toString())
        // awaitStartedOrFinished idles the main looper until the screen has opened the link the
        // gateway returned.
        val screen = TestSdk.launch(PhonePe.getImplicitIntent(app, request, PAYMENTS_APP)!!)
        TestSdk.awaitStartedOrFinished(screen)

        val started = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("upi://pay?pa=shop@upi&tr=ORDER1", started.dataString)
        assertEquals(PAYMENTS_APP, started.`package`)
        // The payments app reports not paid, and the screen passes that response text back as its
        // result.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, paymentsApp.answer(started))
        assertEquals("txnRef=ORDER1&Status=FAILURE", shadowOf(screen).resultIntent.getStringExtra("response"))

        val payment = gateway.receivedAt("/v2/sdk/pay").single()
        assertEquals("/apis/pg/payments/v2/sdk/pay", payment.path)
        // Payments made through the screen carry O-Bearer, while the direct sendPayment calls
        // below carry Bearer.
        assertEquals("O-Bearer TOKEN1", payment.headers.getFirst("Authorization"))
        assertEquals("shop@upi", JSONObject(payment.body).getJSONObject("paymentMode").getString("pa"))
    }

    @Test
    fun rawJsonRequestOpensTheCheckoutPage() {
        TestSdk.init(gateway.baseUrl)
        val raw = JSONObject().put("orderId", "ORDER2").put("token", "TOKEN2")
            .put("paymentMode", JSONObject().put("type", "PAY_PAGE")).toString()
        val screen = TestSdk.launch(PhonePe.getImplicitIntent(app, raw, null)!!)
        TestSdk.awaitStartedOrFinished(screen)

        val started = shadowOf(screen).nextStartedActivityForResult.intent
        // For PAY_PAGE the gateway answers with its own /checkout/page URL, which the screen opens
        // instead of a UPI app.
        assertEquals(gateway.baseUrl + "/checkout/page", started.dataString)
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val payment = gateway.receivedAt("/v2/sdk/pay").single()
        assertEquals("/apis/pg/checkout/v2/sdk/pay", payment.path)
        assertEquals("O-Bearer TOKEN2", payment.headers.getFirst("Authorization"))
    }

    @Test
    fun paymentUrlFollowsTheModeThenSimulatorBeforeUat() {
        // Each case pairs a payment mode and meta-data flags with the expected path. The mode
        // picks payments or checkout, isSimulator picks pg-sandbox even when isUAT is set, and
        // isUAT alone picks b2b-pg. For example, PAY_PAGE with isUAT and isSimulator gives
        // /apis/pg-sandbox/checkout/v2/sdk/pay.
        val cases = listOf(
            "QR" to arrayOf("isUAT" to true) to "/apis/b2b-pg/payments/v2/sdk/pay",
            "PAY_PAGE" to arrayOf("isUAT" to true) to "/apis/b2b-pg/checkout/v2/sdk/pay",
            "PAY_PAGE" to arrayOf("isUAT" to true, "isSimulator" to true) to "/apis/pg-sandbox/checkout/v2/sdk/pay",
            "UPI_INTENT" to arrayOf("isSimulator" to true, "isSimulatorStage" to true) to "/apis/pg-sandbox/payments/v2/sdk/pay"
        )
        for ((modeAndFlags, path) in cases) {
            // init runs again for each case so the new flags take effect. All cases share one
            // gateway, so the last received request belongs to this case.
            TestSdk.init(gateway.baseUrl, *modeAndFlags.second)
            val mode = JSONObject().put("type", modeAndFlags.first).toString()
            val response = pay(B2BPGRequest("ORDER3", "TOKEN3", modeAndFlags.first, mode))
            assertEquals(200, response.getOrThrow()!!.code)
            assertEquals(path, gateway.received.last().path)
            assertEquals("Bearer TOKEN3", gateway.received.last().headers.getFirst("Authorization"))
        }
    }

    @Test
    fun payloadThatIsNotAJsonObjectOrAGatewayThatIsDownEndsCanceled() {
        TestSdk.init(gateway.baseUrl)
        // The payload "[1]" is a JSON array, so sendPayment fails with JSONException, and the
        // screen cancels without sending any request.
        assertTrue(pay(B2BPGRequest("ORDER4", "TOKEN4", "UPI_INTENT", "[1]")).exceptionOrNull() is JSONException)
        val notAnObject = B2BPGRequest("ORDER4", "TOKEN4", "UPI_INTENT", "[1]")
        assertCanceled(TestSdk.launch(PhonePe.getImplicitIntent(app, notAnObject, null)!!))
        assertTrue(gateway.receivedAt("/v2/sdk/pay").isEmpty())

        TestSdk.init(TestSdk.NO_SERVER)
        val request = B2BPGRequest("ORDER5", "TOKEN5", "UPI_INTENT", upiIntent.toString())
        // Against NO_SERVER, sendPayment returns null instead of throwing, and the screen again
        // ends canceled.
        assertEquals(null, pay(request).getOrThrow())
        assertCanceled(TestSdk.launch(PhonePe.getImplicitIntent(app, request, null)!!))
    }

    private fun assertCanceled(screen: Activity) {
        TestSdk.awaitStartedOrFinished(screen)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    private fun pay(request: B2BPGRequest): Result<network.ApiResponse?> {
        val factory = SdkCore.getDataFactory()
        val done = CountDownLatch(1)
        var result: Result<network.ApiResponse?>? = null
        // startCoroutine runs the suspend call with an empty context. The continuation stores the
        // Result and releases the latch, which is awaited for up to 10 s.
        suspend { PaymentApi.sendPayment(factory, request, factory.get(SdkContext::class.java)) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { result = it; done.countDown() })
        done.await(10, TimeUnit.SECONDS)
        return result!!
    }
}
