package models

import core.DataFactory
import org.json.JSONObject

object ModelFactory {
    /** A model T, made by the factory and filled from the JSON object string. */
    inline fun <reified T : JsonBody> create(dataFactory: DataFactory, json: String): T {
        val model = dataFactory.get(T::class.java)
        val values = JSONObject(json)
        // Copies only top-level keys, so nested objects stay JSONObject values. Text that is not a
        // JSON object throws JSONException.
        values.keys().forEach { model.put(it, values.get(it)) }
        return model
    }
}
