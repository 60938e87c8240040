/*
 * Robolectric tests of checkAvailability. The local checks on the payments app come first, then
 * the gateway's /availability answer, and a failed or timed-out call is answered as available. The
 * answers list collects each callback's status and code, and check() clears it, then waits for
 * exactly one entry.
 */
package com.valdano.intent.sdk.api

import android.os.Looper
import com.valdano.intent.sdk.api.TestSdk.PAYMENTS_APP
import data.SdkConfig
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayServerStub
import stubs.PaymentsAppStub

@RunWith(RobolectricTestRunner::class)
class AvailabilityTest {

    private val gateway = GatewayServerStub()
    private val answers = CopyOnWriteArrayList<Pair<Boolean, String>>()

    @After
    fun stopGateway() = gateway.close()

    @Test
    fun appChecksComeBeforeTheGateway() {
        TestSdk.init(gateway.baseUrl)
        assertEquals(false to "PHONEPE_APP_NOT_INSTALLED", check())
        val paymentsApp = PaymentsAppStub(PAYMENTS_APP).install()
        paymentsApp.registered = false
        assertEquals(false to "UPI_NOT_REGISTERED", check())
        // The isSimulator flag gives SUCCESS even though the app reports itself unregistered.
        TestSdk.setMeta(gateway.baseUrl, "isSimulator" to true)
        assertEquals(true to "SUCCESS", check())
        TestSdk.setMeta(gateway.baseUrl)
        paymentsApp.registered = true
        // With the availability_check_enabled preference off, the answer is SUCCESS. As the next
        // assert shows, none of the four checks in this test sent a request to /availability.
        SdkConfig().store.getPreferences().edit().putBoolean("availability_check_enabled", false).commit()
        assertEquals(true to "SUCCESS", check())
        assertEquals(0, gateway.receivedAt("/availability").size)
    }

    @Test
    fun gatewayAnswersAndAFailedCallCountsAsAvailable() {
        PaymentsAppStub(PAYMENTS_APP).install()
        TestSdk.init(gateway.baseUrl)
        PhonePe.setFlowId("FLOW2")
        gateway.available = false
        gateway.availabilityCode = "USER_BLOCKED"
        assertEquals(false to "USER_BLOCKED", check())
        val body = JSONObject(gateway.receivedAt("/availability").single().body)
        assertEquals("9876543210", body.getString("mobileNumber"))
        assertEquals("FLOW2", body.getString("flowId"))
        assertEquals("MERCHANT1", body.getJSONObject("sdkContext").getString("merchantId"))

        // Against NO_SERVER the call fails, and the check still answers true with SUCCESS.
        TestSdk.setMeta(TestSdk.NO_SERVER)
        assertEquals(true to "SUCCESS", check())
    }

    @Test
    fun slowGatewayTimesOutOnceAndItsLateAnswerIsDropped() {
        PaymentsAppStub(PAYMENTS_APP).install()
        TestSdk.init(gateway.baseUrl)
        // A 200 ms timeout against a 1000 ms gateway delay: idling the main looper for 200 ms
        // fires the timeout, which answers true with SUCCESS.
        SdkConfig().store.getPreferences().edit().putLong("availability_check_timeout_ms", 200).commit()
        gateway.available = false
        gateway.availabilityDelayMs = 1000
        PhonePe.checkAvailability(AvailabilityCheckRequest("9876543210")) { status, code -> answers.add(status to code) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(true to "SUCCESS"), answers)
        // Sleeping 1.5 s lets the delayed gateway reply arrive; the answers list must still hold
        // only the timeout's answer.
        Thread.sleep(1500)
        assertEquals(1, gateway.receivedAt("/availability").size)
        assertEquals(listOf(true to "SUCCESS"), answers)
    }

    /** The one answer that checkAvailability gives, waiting for the gateway where it is asked. */
    private fun check(): Pair<Boolean, String> {
        answers.clear()
        PhonePe.checkAvailability(AvailabilityCheckRequest("9876543210")) { status, code -> answers.add(status to code) }
        // Polls up to 100 times at 50 ms; single() then fails if no answer, or more than one,
        // arrived.
        repeat(100) { if (answers.isEmpty()) Thread.sleep(50) }
        return answers.single()
    }
}
