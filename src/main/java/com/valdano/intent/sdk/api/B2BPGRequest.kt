package com.valdano.intent.sdk.api

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The merchant's payment gateway request: its order, the order's token and the payment mode, where
 * paymentMode is the mode's type name (a B2bPgPaymentModeType) and payload the mode's JSON.
 */
data class B2BPGRequest(
    val orderId: String,
    val token: String,
    val paymentMode: String,
    val payload: String
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * The order of these writes must match the four reads in CREATOR.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(orderId)
        dest.writeString(token)
        dest.writeString(paymentMode)
        dest.writeString(payload)
    }

    companion object {
        /** The same fields as JSON: {"orderId", "token", "paymentMode": {"type", ...}}. */
        @JvmStatic
        fun fromJson(json: String): B2BPGRequest {
            val request = JSONObject(json)
            // Any JSON value is accepted, but only an object gives a type; otherwise paymentMode
            // is empty and payload keeps the value's text. For example,
            // {"type":"UPI_INTENT","pa":"shop@upi"} gives paymentMode UPI_INTENT. A missing
            // paymentMode, orderId or token throws JSONException.
            val paymentMode = request.get("paymentMode")
            return B2BPGRequest(
                request.getString("orderId"),
                request.getString("token"),
                (paymentMode as? JSONObject)?.optString("type").orEmpty(),
                paymentMode.toString()
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<B2BPGRequest> {
            // readString()!! throws on a null field. writeToParcel writes four non-null strings.
            override fun createFromParcel(source: Parcel) = B2BPGRequest(
                source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<B2BPGRequest>(size)
        }
    }
}
