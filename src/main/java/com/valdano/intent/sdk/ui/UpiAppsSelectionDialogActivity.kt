package com.valdano.intent.sdk.ui

import android.app.AlertDialog
import core.SdkCore

/** Lets the user pick one of the UPI apps on the phone, then pays the link in it. */
class UpiAppsSelectionDialogActivity : UpiIntentActivity() {
    override fun start() {
        // With no UPI apps the list is empty, and only cancelling the dialog ends the screen.
        val apps = SdkCore.getUpiApps(dataFactory)
        AlertDialog.Builder(this)
            .setTitle("Pay with")
            .setItems(apps.map { it.applicationName }.toTypedArray()) { _, which -> payIn(apps[which].packageName) }
            .setOnCancelListener { cancel() }
            .show()
    }
}
