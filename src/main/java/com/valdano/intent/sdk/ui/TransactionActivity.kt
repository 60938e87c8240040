package com.valdano.intent.sdk.ui

import util.AppUtils

/** Pays the link in the payments app. */
class TransactionActivity : UpiIntentActivity() {
    /**
     * setPackage with this name keeps other UPI apps from taking the link.
     */
    override fun start() = payIn(AppUtils.getPhonePePackageName(dataFactory))
}
