/*
 * Maps a gateway response to the internal callback. A null response, a null body, a code outside
 * 2xx or a body that is not JSON each end in onFailure(false, "AVAILABILITY_CHECK_FAILED").
 * Otherwise onSuccess gets the answer, with a missing field read as false or an empty string.
 */
package callback

import com.valdano.intent.sdk.api.CheckPhonePeAvailabilityInternalCallback
import network.ApiResponse
import org.json.JSONException
import org.json.JSONObject

/** Turns the gateway's answer, {"available", "code"}, into onSuccess, and a failed call into onFailure. */
class AvailabilityCallbackAdapter(private val callback: CheckPhonePeAvailabilityInternalCallback) {

    fun onResponse(response: ApiResponse?) {
        val answer = try {
            response?.body?.takeIf { response.code in 200..299 }?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }
        if (answer == null) {
            callback.onFailure(false, "AVAILABILITY_CHECK_FAILED")
        } else {
            callback.onSuccess(answer.optBoolean("available"), answer.optString("code"))
        }
    }
}
