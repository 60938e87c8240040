package models

import org.json.JSONObject

/** A JSON object body. */
open class JsonBody {

    private val json = JSONObject()

    fun put(key: String, value: Any?) {
        json.put(key, value)
    }

    /**
     * Returns the live object, not a copy, so changes to it change the body.
     */
    fun toJsonObject(): JSONObject = json

    fun toJsonString(): String = json.toString()
}

/** A request body. */
class ObjectBody : JsonBody()

/** An analytics event. */
class SdkApi : JsonBody()
