/*
 * Sends one JSON POST through HttpURLConnection and returns its status and body. An IOException is
 * logged and turns into null.
 */
package network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import logging.Logger

class HttpClient {

    /** POSTs the JSON body; null when the call fails on the way. */
    fun send(url: String, headers: Map<out String?, String?>?, body: String?, followRedirects: Boolean): ApiResponse? =
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = followRedirects
            connection.doOutput = true
            // Headers with a null name or a null value are skipped.
            headers?.forEach { (name, value) -> if (name != null && value != null) connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.orEmpty().toByteArray()) }
            val code = connection.responseCode
            // Codes of 400 and up read the error stream, because reading inputStream throws for
            // them. errorStream can be null, which gives a null body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            ApiResponse(code, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: IOException) {
            Logger.instance.logError("HttpClient", "POST $url failed", e)
            null
        }
}
