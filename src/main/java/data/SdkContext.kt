/*
 * Describes the caller for gateway requests. It is built from the stored ids plus the current SDK
 * type and version, sent as JSON inside request bodies, and passed between screens as a
 * Parcelable. writeToParcel and createFromParcel must keep the same field order.
 */
package data

import android.os.Parcel
import android.os.Parcelable
import com.valdano.intent.sdk.api.PhonePe
import core.DataFactory
import core.SdkCore
import org.json.JSONObject

/** Who is calling: the merchant, its app, the environment and the SDK's kind and version. */
class SdkContext(
    val merchantId: String?,
    val appId: String?,
    val environment: String?,
    val sdkType: String,
    val sdkVersion: String
) : Parcelable {

    /**
     * The ids come from the DataFactory, so any id that init did not store is null here.
     */
    constructor(dataFactory: DataFactory) : this(
        dataFactory.read("merchantId"),
        dataFactory.read("appId"),
        dataFactory.read("environment"),
        SdkCore.sdkType.name,
        PhonePe.getSDKVersion()
    )

    fun toJsonObject(): JSONObject = JSONObject()
        .put("merchantId", merchantId)
        .put("appId", appId)
        .put("environment", environment)
        .put("sdkType", sdkType)
        .put("sdkVersion", sdkVersion)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(merchantId)
        dest.writeString(appId)
        dest.writeString(environment)
        dest.writeString(sdkType)
        dest.writeString(sdkVersion)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SdkContext> {
            // The last two strings are non-null, as the constructor requires; the three ids may be
            // null.
            override fun createFromParcel(source: Parcel) = SdkContext(
                source.readString(), source.readString(), source.readString(), source.readString()!!, source.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<SdkContext>(size)
        }
    }
}
