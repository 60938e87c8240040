package com.valdano.intent.sdk.ui

/** Pays the link in the app that the merchant named. */
class OpenIntentTransactionActivity : UpiIntentActivity() {
    /**
     * A missing openIntentWithApp extra leaves the intent without a package, so Android picks the
     * handler.
     */
    override fun start() = payIn(intent.getStringExtra("openIntentWithApp"))
}
