package com.valdano.intent.sdk.api

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.valdano.intent.sdk.api.TestSdk.PAYMENTS_APP
import com.valdano.intent.sdk.api.TestSdk.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PaymentsAppStub

@RunWith(RobolectricTestRunner::class)
class PaymentScreensTest {

    /**
     * tr is part of the link, and the payments app echoes it back as txnRef.
     */
    private val request = TransactionRequest("upi://pay?pa=shop@upi&am=10.00&tr=T1")

    @Before
    fun init() {
        TestSdk.init()
    }

    @Test
    fun transactionScreenPaysInThePaymentsAppAndReturnsItsAnswer() {
        val paymentsApp = PaymentsAppStub(PAYMENTS_APP).install()
        val screen = TestSdk.launch(PhonePe.getTransactionIntent(request)!!)
        // pays is set after launch; it only matters when answerFrom builds the app's reply.
        paymentsApp.pays = true
        assertEquals("txnRef=T1&Status=SUCCESS", answerFrom(screen, paymentsApp))
    }

    @Test
    fun openIntentScreenPaysInTheNamedAppOnlyWhenItIsInstalled() {
        // Before the second UPI app's package is installed, asking for an open intent naming it
        // throws PhonePeInitException.
        assertThrows(PhonePeInitException::class.java) { PhonePe.getImplicitIntent(app, request, "net.one97.paytm") }
        val paytm = PaymentsAppStub("net.one97.paytm").install()
        val screen = TestSdk.launch(PhonePe.getImplicitIntent(app, request, "net.one97.paytm")!!)
        assertEquals("txnRef=T1&Status=FAILURE", answerFrom(screen, paytm))
    }

    @Test
    fun selectionDialogPaysInThePickedAppAndCancelsWhenDismissed() {
        PaymentsAppStub(PAYMENTS_APP).install()
        val paytm = PaymentsAppStub("net.one97.paytm").install()
        val screen = TestSdk.launch(PhonePe.getImplicitIntent(app, request)!!)
        val dialog = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        // Items are matched by text starting with the package name, so the click picks that app
        // whatever the list order.
        dialog.clickOnItem(dialog.items.indexOfFirst { it.toString().startsWith("net.one97.paytm") })
        assertEquals("txnRef=T1&Status=FAILURE", answerFrom(screen, paytm))

        val cancelled = TestSdk.launch(PhonePe.getImplicitIntent(app, request)!!)
        // Dismissing the second dialog without a choice must end that screen canceled.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }

    /** The app answers the link that the screen opened in it; the merchant gets that answer back. */
    private fun answerFrom(screen: Activity, paymentsApp: PaymentsAppStub): String? {
        val started = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(paymentsApp.packageName, started.`package`)
        assertEquals(request.paymentLink, started.dataString)
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, paymentsApp.answer(started))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        return shadowOf(screen).resultIntent.getStringExtra("response")
    }
}
