package app.events

import core.DataFactory

/** A request to the gateway: where it goes, its headers and its body. */
interface ApiRequest {
    fun getBaseUrl(objectFactory: DataFactory): String

    suspend fun getHeaders(): Map<String, String>

    fun getEndpoint(): String

    /**
     * May return null. HttpClient then posts an empty body.
     */
    fun toBatchJson(): String?
}
