/*
 * Static helpers for the SDK: a null-safe boolean test, PackageManager lookups that turn
 * NameNotFoundException into false or -1, the choice of payments package from the stored
 * environment, and Base64 of a mobile number.
 */
package util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.DataFactory

object AppUtils {

    @JvmStatic
    fun isTrue(value: Boolean?): Boolean = value == true

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String?): Boolean = packageName != null && try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** The payments app of the environment that init was given. */
    @JvmStatic
    fun getPhonePePackageName(dataFactory: DataFactory): String =
        if (dataFactory.read("environment") == PhonePeEnvironment.SANDBOX.name) UpiAppPackages.PAYMENTS_APP_SIMULATOR
        else UpiAppPackages.PAYMENTS_APP

    /** The installed version code, or -1 when the app is not installed. */
    @JvmStatic
    fun getAppVersionCode(dataFactory: DataFactory, packageName: String): Long = try {
        DataFactory.appContext.packageManager.getPackageInfo(packageName, 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }

    /**
     * Encodes the number's UTF-8 bytes; NO_WRAP keeps the result free of line breaks, and the
     * payments app in the tests decodes it back for validateUser.
     */
    @JvmStatic
    fun encodeMobileNumber(mobileNumber: String): String =
        Base64.encodeToString(mobileNumber.toByteArray(), Base64.NO_WRAP)
}
