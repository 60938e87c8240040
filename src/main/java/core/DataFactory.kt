package core

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import java.security.MessageDigest

/**
 * What init stored (merchant id, app id, environment, flow id, order id) and the maker of the
 * SDK's parts: get builds a part through its DataFactory constructor, or its no-argument one.
 */
class DataFactory(private val values: HashMap<String, String?> = HashMap()) : Parcelable {

    /**
     * Null is stored as a value, and read then returns null, the same as for a missing key.
     */
    fun put(key: String, value: String?) {
        values[key] = value
    }

    fun read(key: String): String? = values[key]

    /**
     * A class with a public DataFactory constructor gets this factory; otherwise its no-argument
     * constructor is used. A class with neither throws NoSuchMethodException. Every call makes a
     * new instance.
     */
    fun <T> get(cls: Class<T>): T = try {
        cls.getConstructor(DataFactory::class.java).newInstance(this)
    } catch (e: NoSuchMethodException) {
        cls.getDeclaredConstructor().newInstance()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the stored values cross a parcel. appContext is static and is never written.
        dest.writeMap(values)
    }

    companion object {
        /**
         * init must set this before any meta-data or signature read. Until then, reading it throws
         * UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context

        /** A meta-data value of the merchant app's manifest, or null. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getMetaData(key: String): Any? = appContext.packageManager
            .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)

        /**
         * The cast is unchecked, so a value of another type fails with ClassCastException only
         * where the caller uses it as T.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> getMeta(key: String): T = getMetaData(key) as T

        /** Base64 of the SHA-256 of the merchant app's signing certificate. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun getPackageSignature(): String {
            // An app with no signature gives an empty result.
            val signature = appContext.packageManager
                .getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.firstOrNull() ?: return ""
            // Hashes the certificate's encoded bytes. The 32-byte digest becomes 44 Base64
            // characters with no line break.
            val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            return Base64.encodeToString(digest, Base64.NO_WRAP)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<DataFactory> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel) = DataFactory(
                HashMap<String, String?>().apply { source.readMap(this, DataFactory::class.java.classLoader) }
            )

            override fun newArray(size: Int) = arrayOfNulls<DataFactory>(size)
        }
    }
}
