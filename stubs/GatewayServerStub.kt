// Stand-in for the payment gateway server, which cannot be reached here: an HTTP server on
// 127.0.0.1 that records what it receives, answers a payment with the URL to open (a upi://pay link
// made from the payment mode's JSON for UPI_INTENT, a checkout page for PAY_PAGE), takes event batches,
// and answers the availability check from its own fields.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class GatewayServerStub : AutoCloseable {

    class Received(val path: String, val headers: Headers, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    var available = true
    var availabilityCode = "SUCCESS"
    var availabilityDelayMs = 0L

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val request = Received(
                exchange.requestURI.path, exchange.requestHeaders, String(exchange.requestBody.readBytes())
            )
            received.add(request)
            val answer = when {
                request.path.endsWith("/v2/sdk/pay") ->
                    JSONObject().put("url", payUrl(JSONObject(request.body).getJSONObject("paymentMode")))
                request.path.endsWith("/events/batch") -> JSONObject().put("success", true)
                request.path.endsWith("/availability") -> {
                    Thread.sleep(availabilityDelayMs)
                    JSONObject().put("available", available).put("code", availabilityCode)
                }
                else -> null
            }
            val bytes = answer?.toString().orEmpty().toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun receivedAt(pathEnd: String): List<Received> = received.filter { it.path.endsWith(pathEnd) }

    private fun payUrl(paymentMode: JSONObject): String =
        if (paymentMode.getString("type") == "UPI_INTENT") {
            "upi://pay?" + paymentMode.keys().asSequence().filter { it != "type" }
                .joinToString("&") { "$it=${paymentMode.getString(it)}" }
        } else {
            "$baseUrl/checkout/page"
        }

    override fun close() = server.stop(0)
}
