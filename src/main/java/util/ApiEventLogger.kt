/*
 * Turns SDK calls, a missing payments app and error messages into named analytics events. All
 * three entry points go through send, which takes the AnalyticsReporter from SdkCore's data
 * factory, copies the params onto a new event and sends it.
 */
package util

import com.valdano.intent.sdk.api.PhonePeInitException
import core.AnalyticsReporter
import core.SdkCore
import logging.Logger

/** Sends the events of the SDK's calls; before init it only logs them. */
object ApiEventLogger {

    private const val TAG = "ApiEventLogger"

    @JvmStatic
    fun logApiCall(api: SdkApi, params: Map<String, String?>?) = send(api.name, params)

    @JvmStatic
    fun logAppNotInstalled() = send("APP_NOT_INSTALLED", null)

    @JvmStatic
    fun logError(message: String?) = send("SDK_ERROR", mapOf("message" to message))

    private fun send(name: String, params: Map<String, String?>?) {
        try {
            val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
            val event = reporter.createEvent(name)
            // Null params send the bare event, and a null value is still passed to put under its
            // key.
            params?.forEach { (key, value) -> event.put(key, value) }
            reporter.sendEvent(event)
        } catch (e: PhonePeInitException) {
            Logger.instance.logError(TAG, "$name not sent: ${e.message}", e)
        }
    }
}
