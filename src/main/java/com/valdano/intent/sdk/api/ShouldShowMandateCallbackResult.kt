/*
 * Holds whether single mandates and recurring mandates are supported, read through its two
 * getters.
 */
package com.valdano.intent.sdk.api

data class ShouldShowMandateCallbackResult(
    private val singleMandateSupported: Boolean,
    private val recurringMandateSupported: Boolean
) {
    fun isSingleMandateSupported(): Boolean = singleMandateSupported

    fun isRecurringMandateSupported(): Boolean = recurringMandateSupported
}
