/*
 * Holds the DataFactory that init registered and answers questions about apps on the phone.
 * Questions for the payments app go through a content provider call on the authority made of the
 * package name plus .sdk, and the result string is read back. A missing provider gives null.
 * getDataFactory throws until init has run.
 */
package core

import android.content.Intent
import android.net.Uri
import com.valdano.intent.sdk.api.PhonePeInitException
import com.valdano.intent.sdk.api.UPIApplicationInfo
import com.valdano.intent.sdk.api.models.SDKType
import requests.AppRequest
import util.AppUtils

object SdkCore {

    private var dataFactory: DataFactory? = null

    @JvmStatic
    var sdkType: SDKType = SDKType.ANDROID_NATIVE

    fun init(dataFactory: DataFactory) {
        this.dataFactory = dataFactory
    }

    @Throws(PhonePeInitException::class)
    fun getDataFactory(): DataFactory =
        dataFactory ?: throw PhonePeInitException("PhonePe.init has not been called")

    /** The merchant app's simulator meta-data flag takes every app check as passed. */
    fun isAppCheckBypassed(dataFactory: DataFactory): Boolean =
        AppUtils.isTrue(DataFactory.getMeta<Boolean?>("com.valdano.android.sdk.isSimulator"))

    /**
     * Only the exact string "true" counts as registered; null or any other answer means false.
     */
    fun isUpiAccountRegistered(dataFactory: DataFactory, packageName: String): Boolean =
        callApp(packageName, "isUpiAccountRegistered", null) == "true"

    /** Asks the payments app; an app that gives no answer gives the callback null. */
    fun sendAppRequest(dataFactory: DataFactory, request: AppRequest, callback: (String?) -> Unit) {
        // The callback runs synchronously, on the caller's thread, before this method returns.
        callback(callApp(AppUtils.getPhonePePackageName(dataFactory), request.method, request.argument))
    }

    /** The apps that take a upi://pay link. */
    fun getUpiApps(dataFactory: DataFactory): List<UPIApplicationInfo> {
        val packageManager = DataFactory.appContext.packageManager
        // Each resolved activity gives one entry, so an app with two matching activities appears
        // twice in the list.
        return packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0)
            .map {
                val packageName = it.activityInfo.packageName
                UPIApplicationInfo(
                    packageName,
                    it.loadLabel(packageManager).toString(),
                    AppUtils.getAppVersionCode(dataFactory, packageName)
                )
            }
    }

    fun setFlowId(dataFactory: DataFactory, flowId: String) {
        dataFactory.put("flowId", flowId)
    }

    /**
     * The result is null when the provider returns no Bundle or the Bundle has no result key.
     */
    private fun callApp(packageName: String, method: String, argument: String?): String? = try {
        DataFactory.appContext.contentResolver
            .call(Uri.parse("content://$packageName.sdk"), method, argument, null)
            ?.getString("result")
    } catch (e: IllegalArgumentException) {
        // on a phone no provider under that authority throws
        null
    }
}
