/*
 * Wraps a UPI payment link so that it can travel in an Intent as a Parcelable.
 */
package com.valdano.intent.sdk.api

import android.os.Parcel
import android.os.Parcelable

/** A UPI payment, given as its link, for example upi://pay?pa=shop@upi&am=10.00&tr=T1. */
data class TransactionRequest(val paymentLink: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paymentLink)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TransactionRequest> {
            // Reads back the single string that writeToParcel wrote; a null string there throws.
            override fun createFromParcel(source: Parcel) = TransactionRequest(source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<TransactionRequest>(size)
        }
    }
}
