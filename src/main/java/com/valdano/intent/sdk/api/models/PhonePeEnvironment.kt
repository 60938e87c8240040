/*
 * The environments init accepts; init stores the chosen one by its name.
 */
package com.valdano.intent.sdk.api.models

enum class PhonePeEnvironment {
    SANDBOX,
    RELEASE
}
