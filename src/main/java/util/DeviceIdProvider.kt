/*
 * Hands the listener a device id read from the SDK's preferences under device_id. When useStored
 * is false or nothing is stored, a new UUID is written there first, replacing any old one, and
 * that UUID is returned.
 */
package util

import com.valdano.intent.sdk.contracts.DeviceIdListener
import core.DataFactory
import data.SdkConfig
import java.util.UUID

/** A random id, made once and kept in the SDK's preferences. */
class DeviceIdProvider(private val dataFactory: DataFactory) {

    fun fetchDeviceId(useStored: Boolean, listener: DeviceIdListener) {
        val preferences = dataFactory.get(SdkConfig::class.java).store.getPreferences()
        val deviceId = preferences.getString(DEVICE_ID, null)?.takeIf { useStored }
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_ID, it).apply() }
        listener.onDeviceIdReceived(deviceId)
    }

    private companion object {
        const val DEVICE_ID = "device_id"
    }
}
