package network

import core.DataFactory
import kotlin.concurrent.thread
import util.DeviceIdProvider

object HttpRequests {

    /** Adds the content type and the device id to the headers, then hands them on from a background thread. */
    @Suppress("UNCHECKED_CAST")
    fun <M : MutableMap<*, *>> execute(dataFactory: DataFactory, headers: M, callback: (M) -> Unit) {
        // Writes into the caller's own map, which is also the map the callback receives.
        val allHeaders = headers as MutableMap<String, String>
        allHeaders["Content-Type"] = "application/json"
        dataFactory.get(DeviceIdProvider::class.java).fetchDeviceId(true) { deviceId ->
            allHeaders["X-Device-Id"] = deviceId
            // The callback runs on a new thread after the device id has been added, whatever
            // thread fetchDeviceId answers on.
            thread { callback(headers) }
        }
    }
}
