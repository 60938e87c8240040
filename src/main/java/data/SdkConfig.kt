/*
 * Opens the SDK's private shared preferences from the application context, which init must set
 * first.
 */
package data

import android.content.Context
import android.content.SharedPreferences
import core.DataFactory

/** The SDK's stored settings. */
class SdkConfig {

    val store = Store

    object Store {
        fun getPreferences(): SharedPreferences =
            DataFactory.appContext.getSharedPreferences("valdano_intent_sdk", Context.MODE_PRIVATE)
    }
}
