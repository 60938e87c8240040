/*
 * Describes one installed app that handles UPI links, with the version AppUtils reports.
 */
package com.valdano.intent.sdk.api

data class UPIApplicationInfo(
    val packageName: String,
    val applicationName: String,
    val version: Long
)
