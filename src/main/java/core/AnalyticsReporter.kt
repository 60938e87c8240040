/*
 * Builds analytics events stamped with the stored merchant, flow and order ids, and uploads them
 * in batches. sendEvent puts the event's JSON on a queue shared by every reporter, then hands an
 * upload to one daemon thread. Each upload drains whatever is queued at that moment. One upload
 * can therefore carry events from several calls, and a later upload may find the queue empty and
 * return.
 */
package core

import app.events.ApiRequest
import app.events.EventBatchRequest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import logging.Logger
import models.SdkApi
import network.Auth.ApiAuth
import network.HttpClientFactory

/** Makes the analytics events and uploads the queued ones, as one batch, from a background worker. */
class AnalyticsReporter(private val dataFactory: DataFactory) {

    fun createEvent(name: String): SdkApi = dataFactory.get(SdkApi::class.java).apply {
        put("eventName", name)
        put("merchantId", dataFactory.read("merchantId"))
        put("flowId", dataFactory.read("flowId"))
        put("merchantOrderId", dataFactory.read("merchantOrderId"))
    }

    fun sendEvent(event: SdkApi) {
        queue.add(event.toJsonString())
        worker.execute { upload() }
    }

    private fun upload() {
        // The sequence stops at the first null poll, that is, when the queue is empty.
        val events = generateSequence { queue.poll() }.toList()
        if (events.isEmpty()) return
        val request: ApiRequest =
            EventBatchRequest(ApiAuth(dataFactory.read("merchantId").orEmpty()), events.toTypedArray(), dataFactory)
        // getHeaders may suspend, and the batch is sent when it resumes. An exception or a code
        // outside 2xx is only logged, and the drained events are not queued again.
        suspend { request.getHeaders() }.startCoroutine(Continuation(EmptyCoroutineContext) { headers ->
            try {
                val response = HttpClientFactory.getClient(dataFactory).send(
                    request.getBaseUrl(dataFactory) + request.getEndpoint(), headers.getOrThrow(),
                    request.toBatchJson(), false
                )
                if (response?.code !in 200..299) Logger.error(TAG, "events not taken: ${response?.code}")
            } catch (e: Exception) {
                Logger.instance.logError(TAG, "events not sent", e)
            }
        })
    }

    companion object {
        private const val TAG = "AnalyticsReporter"
        private val queue = ConcurrentLinkedQueue<String>()
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "sdk-events").apply { isDaemon = true } }
    }
}
