/*
 * Robolectric tests of the analytics path. One checks, against the local gateway server, that a
 * validateUser call ends up in an event batch carrying the merchant, the flow id, a device id
 * header and the wrapper kind. The other checks how EventBatchRequest picks its base URL from the
 * manifest meta-data.
 */
package com.valdano.intent.sdk.api

import app.events.EventBatchRequest
import com.valdano.intent.sdk.api.models.SDKType
import core.SdkCore
import network.ApiEnvironments.Environment
import network.Auth.ApiAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GatewayServerStub

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val gateway = GatewayServerStub()

    @After
    fun stopGateway() = gateway.close()

    @Test
    fun eachCallReachesTheIngestionEndpointWithItsFlowAndSdkKind() {
        TestSdk.init(gateway.baseUrl)
        PhonePe.setAdditionalInfo(SDKType.REACT_NATIVE)
        PhonePe.setFlowId("FLOW7")
        PhonePe.validateUser("9876543210") {}

        var batch: GatewayServerStub.Received? = null
        // Event batches are sent off the test thread, so the received list is polled up to 100
        // times at 50 ms, about five seconds, until a batch naming VALIDATE_USER appears.
        repeat(100) {
            batch = gateway.receivedAt("/events/batch").firstOrNull { it.body.contains("\"VALIDATE_USER\"") }
            if (batch == null) Thread.sleep(50)
        }
        // Restored before the asserts, so a failing assert does not leave REACT_NATIVE set.
        PhonePe.setAdditionalInfo(SDKType.ANDROID_NATIVE)
        assertEquals("/apis/pg-ingestion/client/v1/events/batch", batch!!.path)
        assertEquals("MERCHANT1", batch!!.headers.getFirst("Authorization"))
        assertNotNull(batch!!.headers.getFirst("X-Device-Id"))
        val body = JSONObject(batch!!.body)
        assertEquals("REACT_NATIVE", body.getJSONObject("sdkContext").getString("sdkType"))
        val events = body.getJSONArray("events")
        val call = (0 until events.length()).map { events.getJSONObject(it) }.first { it.getString("eventName") == "VALIDATE_USER" }
        assertEquals("9876543210", call.getString("mobileNumber"))
        assertEquals("FLOW7", call.getString("flowId"))
        assertEquals("MERCHANT1", call.getString("merchantId"))
    }

    @Test
    fun ingestionBaseUrlFollowsTheUatMetaData() {
        TestSdk.init(null, "isUAT" to true)
        val factory = SdkCore.getDataFactory()
        val request = EventBatchRequest(ApiAuth("MERCHANT1"), emptyArray(), factory)
        assertEquals(Environment.API_UAT.url + "/apis/pg-ingestion", request.getBaseUrl(factory))
        // With no isUAT flag the production URL is expected; setMeta() then restores the default
        // meta-data.
        TestSdk.setMeta(null)
        assertEquals(Environment.API_PRODUCTION.url + "/apis/pg-ingestion", request.getBaseUrl(factory))
        TestSdk.setMeta()
    }
}
