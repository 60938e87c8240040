/*
 * Thrown by SdkCore.getDataFactory when it is called before init has stored a DataFactory.
 */
package com.valdano.intent.sdk.api

class PhonePeInitException(message: String) : Exception(message)
