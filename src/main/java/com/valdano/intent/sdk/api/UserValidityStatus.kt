/*
 * Turns a Boolean validity into the string VALID or INVALID.
 */
package com.valdano.intent.sdk.api

object UserValidityStatus {
    const val VALID = "VALID"
    const val INVALID = "INVALID"

    @JvmStatic
    fun getValidityStatus(isValid: Boolean): String = if (isValid) VALID else INVALID
}
