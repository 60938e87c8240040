/*
 * Builds the request that uploads a batch of event strings. The base URL depends on a UAT meta
 * flag, and the endpoint path is fixed. getHeaders suspends until HttpRequests.execute hands its
 * result to HeadersCallback. toBatchJson turns the events into one single-line JSON body holding
 * the events array and the SDK context.
 */
package app.events

import core.DataFactory
import kotlin.coroutines.suspendCoroutine
import logging.Logger
import models.JsonBody
import models.ModelFactory
import models.ObjectBody
import models.SdkApi
import data.SdkContext
import network.ApiEnvironments
import network.Auth.ApiAuth
import network.HttpRequests
import org.json.JSONArray
import org.json.JSONException
import utils.SdkFlags

class EventBatchRequest(val apiAuth: ApiAuth, val events: Array<String>, val objectFactory: DataFactory) :
    ApiRequest {
    override fun getBaseUrl(objectFactory: DataFactory): String {
        // A missing or null meta value is resolved by SdkFlags.orDefault; true selects the UAT
        // host.
        val isUat = SdkFlags.orDefault(DataFactory.getMeta<Boolean?>("com.valdano.android.sdk.isUAT"))
        val environment = if (isUat) ApiEnvironments.Environment.API_UAT
        else ApiEnvironments.Environment.API_PRODUCTION
        return environment.url + "/apis/pg-ingestion"
    }

    suspend override fun getHeaders(): Map<String, String> = suspendCoroutine { cont ->
        HttpRequests.execute(
            objectFactory, mutableMapOf("Authorization" to apiAuth.authorization),
            HeadersCallback(cont)
        )
    }

    override fun getEndpoint(): String = "/client/v1/events/batch"

    override fun toBatchJson(): String? {
        // Each raw event string is turned into a model by ModelFactory and then converted to a
        // JSON object.
        val jsonObjects = events.map { event ->
            ModelFactory.create<SdkApi>(objectFactory, event).toJsonObject()
        }
        // List.toString joins the objects as "[{...}, {...}]", which is valid JSON array text, so
        // it can be parsed back into a JSONArray below.
        val jsonString = jsonObjects.toString()
        val body: JsonBody = objectFactory.get(ObjectBody::class.java)
        // On a parse failure the error is logged and null is put instead
        val eventsJsonArray = try {
            JSONArray(jsonString)
        } catch (e: JSONException) {
            Logger.instance.error(
                "ObjectFactory",
                String.format("JSONException with msg = {%s} for the key {%s}", e.message, jsonString),
                e
            )
            null
        }
        // This can be null when parsing failed, so the body may carry a null events entry.
        body.put("events", eventsJsonArray)
        val context = objectFactory.get<SdkContext>(SdkContext::class.java)
        body.put("sdkContext", context.toJsonObject())

        // Newlines are stripped so the body is sent as a single line.
        return body.toJsonString().replace("\n", "")
    }
}
