/*
 * Carries the mobile number that the availability check sends to the gateway.
 */
package com.valdano.intent.sdk.api

data class AvailabilityCheckRequest(val mobileNumber: String?)
