package com.valdano.intent.sdk.api

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import core.SdkCore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sets up the merchant app the way a merchant does: its manifest meta-data, then PhonePe.init. */
object TestSdk {
    const val PAYMENTS_APP = "com.valdano.app"
    /**
     * Port 1 on the loopback address, where nothing is expected to listen, so calls fail to
     * connect.
     */
    const val NO_SERVER = "http://127.0.0.1:1"

    val app: Application
        get() = RuntimeEnvironment.getApplication()

    fun init(baseUrl: String? = NO_SERVER, vararg flags: Pair<String, Boolean>, environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE): Boolean {
        // The meta-data is written before PhonePe.init, so init already sees this base URL and
        // these flags.
        setMeta(baseUrl, *flags)
        return PhonePe.init(app, environment, "MERCHANT1", "APP1")
    }

    /** The gateway's base URL and the boolean flags, such as "isUAT" to true. */
    fun setMeta(baseUrl: String? = NO_SERVER, vararg flags: Pair<String, Boolean>) {
        // Replaces the whole bundle, so flags that are not passed are removed rather than kept.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                // A null base URL is stored as null. AnalyticsTest shows the production URL is
                // used then.
                putString("com.valdano.android.sdk.baseUrl", baseUrl)
                flags.forEach { (flag, value) -> putBoolean("com.valdano.android.sdk.$flag", value) }
            }
    }

    /**
     * Sets SdkCore's dataFactory to null through reflection, so SDK calls throw
     * PhonePeInitException again.
     */
    fun forgetInit() = SdkCore::class.java.getDeclaredField("dataFactory").run {
        isAccessible = true
        set(SdkCore, null)
    }

    /** Starts the screen that the Intent names, as the merchant's startActivityForResult does. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Runs the main thread until the screen has opened an app for result, or has finished. */
    fun awaitStartedOrFinished(activity: Activity) {
        // Tries up to 100 rounds of 50 ms, about 5 s. On timeout it returns silently and leaves
        // the next assertion to fail.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing || shadowOf(activity).peekNextStartedActivityForResult() != null) return
            Thread.sleep(50)
        }
    }
}
