package com.valdano.intent.sdk.api.models

/** The kind of app that wraps the SDK. */
enum class SDKType {
    /**
     * The name is sent as sdkType in SdkContext. ANDROID_NATIVE is SdkCore's default.
     */
    ANDROID_NATIVE,
    FLUTTER,
    REACT_NATIVE
}
