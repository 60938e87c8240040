// Stand-in for the phone's payments app (or any other UPI app), which does not exist here: it installs
// a package with a upi://pay activity into Robolectric's PackageManager, serves the SDK's questions
// from a ContentProvider under "<package>.sdk", answering from its own fields, and answers a payment
// with a result Intent for the link's tr that says not paid, unless the test sets pays.
package stubs

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PaymentsAppStub(val packageName: String, private val versionCode: Long = 1) {

    var registered = true
    var shown = true
    var loggedIn = true
    var linkedAccount = true
    var singleMandate = true
    var recurringMandate = true
    var mobileNumber = "9876543210"
    var pays = false

    /** When set, every question is answered with this text instead of from the fields. */
    var reply: String? = null

    fun install(): PaymentsAppStub {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.longVersionCode = versionCode
            it.applicationInfo = ApplicationInfo().apply { packageName = this@PaymentsAppStub.packageName }
        })
        val payActivity = ComponentName(packageName, "$packageName.PayActivity")
        packageManager.addActivityIfNotPresent(payActivity)
        packageManager.addIntentFilterForActivity(payActivity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("upi")
        })
        Robolectric.buildContentProvider(Provider::class.java)
            .create(ProviderInfo().also { it.authority = "$packageName.sdk" }).get().app = this
        return this
    }

    /** The app's result for a payment Intent: its link's tr, and whether it was paid. */
    fun answer(payment: Intent): Intent = Intent().putExtra(
        "response", "txnRef=${payment.data?.getQueryParameter("tr")}&Status=${if (pays) "SUCCESS" else "FAILURE"}"
    )

    private fun answer(method: String, argument: String?): String? = reply ?: when (method) {
        "isUpiAccountRegistered" -> registered.toString()
        "shouldShow" -> JSONObject().put("result", shown).toString()
        "isMandateSupported" -> JSONObject()
            .put("loggedIn", loggedIn)
            .put("linkedUpiBankAccount", linkedAccount)
            .put("singleMandateSupportedAccountAvailable", singleMandate)
            .put("recurringMandateSupportedAccountAvailable", recurringMandate).toString()
        "validateUser" -> JSONObject()
            .put("isPhoneNumberValid", String(Base64.decode(argument, Base64.NO_WRAP)) == mobileNumber).toString()
        else -> null
    }

    class Provider : ContentProvider() {
        var app: PaymentsAppStub? = null

        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? =
            app?.answer(method, arg)?.let { Bundle().apply { putString("result", it) } }

        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
