/*
 * Initialises the SDK: checks the merchant id, saves the application context, stores the ids and
 * environment in a new DataFactory and registers that factory with SdkCore.
 */
package com.valdano.intent.sdk.api

import android.content.Context
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.DataFactory
import core.SdkCore
import logging.Logger

object PhonePeKt {

    /** Stores what the SDK works with; false, and nothing stored, for a blank merchant id. */
    @JvmStatic
    fun init(
        context: Context,
        merchantId: String,
        phonePeEnvironment: PhonePeEnvironment,
        enableLogging: Boolean,
        appId: String?
    ): Boolean {
        if (merchantId.isBlank()) {
            Logger.error("PhonePeKt", "init refused: blank merchant id")
            return false
        }
        // The application context is kept, not the caller's screen, so it outlives that screen and
        // serves later manifest, preference and resolver lookups.
        DataFactory.appContext = context.applicationContext
        val dataFactory = DataFactory()
        dataFactory.put("merchantId", merchantId)
        dataFactory.put("appId", appId)
        dataFactory.put("environment", phonePeEnvironment.name)
        Logger.loggingEnabled = enableLogging
        SdkCore.init(dataFactory)
        return true
    }
}
