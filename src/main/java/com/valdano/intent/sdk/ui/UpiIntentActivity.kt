package com.valdano.intent.sdk.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.valdano.intent.sdk.api.TransactionRequest
import core.DataFactory

/**
 * A screen that opens a payment link in an app for result and hands the app's result back to the
 * merchant. It reads the extras that PhonePe puts.
 */
@Suppress("DEPRECATION")
abstract class UpiIntentActivity : Activity() {

    /**
     * Lazy, so the extra is read when a subclass first needs it. A missing data_factory extra
     * throws at that point.
     */
    protected val dataFactory: DataFactory by lazy { intent.getParcelableExtra<DataFactory>("data_factory")!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped after recreation, so the payment link is not opened a second time. The app's
        // result still reaches onActivityResult.
        if (savedInstanceState == null) start()
    }

    protected abstract fun start()

    /** Opens the request's UPI link in the app. */
    protected fun payIn(packageName: String?) {
        // A missing request extra throws NullPointerException.
        openForResult(intent.getParcelableExtra<TransactionRequest>("request")!!.paymentLink, packageName)
    }

    protected fun openForResult(link: String, packageName: String?) {
        try {
            // If no app, or not the named one, can open the link, the merchant gets
            // RESULT_CANCELED.
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName), REQUEST_PAY)
        } catch (e: ActivityNotFoundException) {
            cancel()
        }
    }

    protected fun cancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result, under any request code, is passed on unchanged and ends the screen.
        setResult(resultCode, data)
        finish()
    }

    private companion object {
        const val REQUEST_PAY = 7001
    }
}
