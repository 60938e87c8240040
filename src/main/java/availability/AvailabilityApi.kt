/*
 * Builds the availability body from the mobile number, the caller's context and the session, then
 * posts it to the gateway's availability path and hands the answer to the adapter. A failed call
 * reaches the adapter as null. The host is chosen by the manifest's UAT flag.
 */
package availability

import callback.AvailabilityCallbackAdapter
import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import core.DataFactory
import data.SdkContext
import models.ObjectBody
import network.ApiEnvironments.Environment
import network.HttpClientFactory
import network.HttpRequests
import session.SessionInfo
import utils.SdkFlags

/** Asks the gateway whether the payments app can take the payment, on a background thread. */
class AvailabilityApi(private val dataFactory: DataFactory) {

    fun checkAvailability(
        request: AvailabilityCheckRequest,
        sdkContext: SdkContext?,
        sessionInfo: SessionInfo?,
        callback: AvailabilityCallbackAdapter
    ) {
        val isUat = SdkFlags.orDefault(DataFactory.getMeta<Boolean?>("com.valdano.android.sdk.isUAT"))
        val environment = if (isUat) Environment.API_UAT else Environment.API_PRODUCTION
        val body = dataFactory.get(ObjectBody::class.java)
        body.put("mobileNumber", request.mobileNumber)
        // A null context or session leaves that key out, because JSONObject.put with a null value
        // removes the mapping.
        body.put("sdkContext", sdkContext?.toJsonObject())
        body.put("sessionId", sessionInfo?.sessionId)
        body.put("flowId", sessionInfo?.flowId)
        // The lambda runs on the background thread that HttpRequests starts once the content type
        // and device id are in the headers, so the blocking send never holds up the caller.
        HttpRequests.execute(dataFactory, mutableMapOf<String, String>()) { headers ->
            callback.onResponse(
                HttpClientFactory.getClient(dataFactory)
                    .send(environment.url + "/apis/pg/v1/sdk/availability", headers, body.toJsonString(), false)
            )
        }
    }
}
