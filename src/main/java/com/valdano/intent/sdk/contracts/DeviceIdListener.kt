/*
 * Receives the device id as a string once it is known.
 */
package com.valdano.intent.sdk.contracts

fun interface DeviceIdListener {
    fun onDeviceIdReceived(deviceId: String)
}
