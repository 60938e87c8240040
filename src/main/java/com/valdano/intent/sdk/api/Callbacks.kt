/*
 * Callback shapes for the merchant calls. The internal availability callback splits the answer
 * into success and failure, and AvailabilityCallbackAdapter calls one of them.
 */
package com.valdano.intent.sdk.api

fun interface ShowPhonePeCallback {
    fun onResponse(show: Boolean)
}

fun interface ShouldShowMandateCallback {
    fun onResponse(result: ShouldShowMandateCallbackResult)
}

fun interface CheckPhonePeAvailabilityCallback {
    fun onResponse(status: Boolean, statusCode: String)
}

interface CheckPhonePeAvailabilityInternalCallback {
    fun onSuccess(status: Boolean, statusCode: String)

    fun onFailure(status: Boolean, statusCode: String)
}

fun interface UserValidityCallback {
    fun onResponse(userStatus: String)
}
