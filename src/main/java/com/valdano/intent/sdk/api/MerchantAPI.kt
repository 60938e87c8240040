package com.valdano.intent.sdk.api

/** Marks the calls that a merchant app may make. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class MerchantAPI
