/*
 * Robolectric tests of PhonePe's public calls. They cover init and the calls that need it, the
 * SdkContext placed on intents, the device id, version and signature lookups, the flow id on
 * events, UAT mode, the install checks, and the questions asked of the payments app through its
 * provider. The three helpers at the end turn a callback into a return value and read it right
 * after the call, so null means no answer came synchronously.
 */
package com.valdano.intent.sdk.api

import android.content.pm.Signature
import android.util.Base64
import com.valdano.intent.sdk.api.TestSdk.PAYMENTS_APP
import com.valdano.intent.sdk.api.TestSdk.app
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import core.AnalyticsReporter
import core.SdkCore
import data.SdkConfig
import data.SdkContext
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PaymentsAppStub

@RunWith(RobolectricTestRunner::class)
class PhonePeTest {

    @Test
    fun initRefusesABlankMerchantIdAndCallsBeforeInitThrow() {
        // forgetInit clears SdkCore's dataFactory by reflection, so the calls below see an SDK
        // that was never initialized; a blank merchant id fails init and leaves it that way.
        TestSdk.forgetInit()
        assertFalse(PhonePe.init(app, PhonePeEnvironment.RELEASE, " ", null))
        assertThrows(PhonePeInitException::class.java) { PhonePe.getPhonePeAppVersionCode() }
        assertThrows(PhonePeInitException::class.java) { PhonePe.isUPIAccountRegistered {} }
        assertFalse(PhonePe().isInUATMode())
        assertTrue(TestSdk.init())
        // After a good init, a missing payments app gives a version code of -1.
        assertEquals(-1L, PhonePe.getPhonePeAppVersionCode())
    }

    @Test
    fun sdkContextCarriesTheWrapperKind() {
        TestSdk.init()
        PhonePe.setAdditionalInfo(SDKType.FLUTTER)
        val intent = PhonePe.getTransactionIntent(TransactionRequest("upi://pay?tr=T1"))!!
        // Restored right after the intent is built, yet the SdkContext extra still holds FLUTTER,
        // so the kind is captured when the intent is made.
        PhonePe.setAdditionalInfo(SDKType.ANDROID_NATIVE)
        val context = intent.getParcelableExtra<SdkContext>("sdk_context")!!.toJsonObject()
        assertEquals("FLUTTER", context.getString("sdkType"))
        assertEquals("MERCHANT1", context.getString("merchantId"))
        assertEquals(PhonePe.getSDKVersion(), context.getString("sdkVersion"))
    }

    @Test
    fun sdkVersionIsTheBuiltOne() {
        assertEquals("3.1.0-1906956-SNAPSHOT", PhonePe.getSDKVersion())
    }

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        TestSdk.init()
        val ids = mutableListOf<String>()
        // Both callbacks run before the asserts and get the same id, so the second call reuses the
        // id the first one stored.
        repeat(2) { PhonePe.getDeviceId(app) { ids.add(it) } }
        assertEquals(2, ids.size)
        assertEquals(ids[0], ids[1])
    }

    @Test
    fun appVersionCodeIsThatOfTheEnvironmentsPaymentsApp() {
        PaymentsAppStub(PAYMENTS_APP, 42).install()
        // The simulator package is installed too, so the version code shows which package the
        // environment selected: 42 for RELEASE, 7 for SANDBOX.
        PaymentsAppStub("com.valdano.simulator", 7).install()
        TestSdk.init()
        assertEquals(42L, PhonePe.getPhonePeAppVersionCode())
        TestSdk.init(environment = PhonePeEnvironment.SANDBOX)
        assertEquals(7L, PhonePe.getPhonePeAppVersionCode())
    }

    @Test
    fun upiAppsAreTheAppsThatTakeUpiLinks() {
        TestSdk.init()
        PaymentsAppStub(PAYMENTS_APP, 42).install()
        PaymentsAppStub("net.one97.paytm", 3).install()
        // Both packages get the upi view filter added by install, which is what getUpiApps is
        // expected to find.
        val apps = PhonePe.getUpiApps().associate { it.packageName to it.version }
        assertEquals(mapOf(PAYMENTS_APP to 42L, "net.one97.paytm" to 3L), apps)
    }

    @Test
    fun packageSignatureIsTheDigestOfTheSigningCertificate() {
        TestSdk.init()
        val signature = Signature("30820122300d06")
        // The signature is set on the test app's own package info, and the expected value is its
        // SHA-256 digest in NO_WRAP Base64.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        assertEquals(Base64.encodeToString(digest, Base64.NO_WRAP), PhonePe.getPackageSignature())
    }

    @Test
    fun flowIdRidesOnEventsAndNullLeavesIt() {
        TestSdk.init()
        PhonePe.setFlowId("FLOW1")
        // A null flow id does not clear FLOW1, which new events still carry.
        PhonePe.setFlowId(null)
        val event = SdkCore.getDataFactory().get(AnalyticsReporter::class.java).createEvent("ANY")
        assertEquals("FLOW1", event.toJsonObject().getString("flowId"))
    }

    @Test
    fun uatModeFollowsTheMetaData() {
        TestSdk.init(TestSdk.NO_SERVER, "isUAT" to true)
        assertTrue(PhonePe().isInUATMode())
        TestSdk.setMeta(TestSdk.NO_SERVER, "isUAT" to false)
        assertFalse(PhonePe().isInUATMode())
        TestSdk.setMeta()
        assertFalse(PhonePe().isInUATMode())
    }

    @Test
    fun installChecksAskForRegistrationOnlyWithTheFlag() {
        TestSdk.init()
        assertFalse(PhonePe.isPhonePeAppInstalled(false))
        assertFalse(PhonePe.isGooglePayAppInstalled(false))
        assertFalse(PhonePe.isPayTMAppInstalled(true))
        PaymentsAppStub(PAYMENTS_APP).install().registered = false
        PaymentsAppStub("com.google.android.apps.nbu.paisa.user").install()
        PaymentsAppStub("net.one97.paytm").install().registered = false
        assertTrue(PhonePe.isPhonePeAppInstalled(false))
        // true also asks whether the app is registered, so an installed but unregistered app gives
        // false.
        assertFalse(PhonePe.isPhonePeAppInstalled(true))
        assertTrue(PhonePe.isGooglePayAppInstalled(true))
        assertTrue(PhonePe.isPayTMAppInstalled(false))
        assertFalse(PhonePe.isPayTMAppInstalled(true))
    }

    @Test
    fun upiAccountRegisteredNeedsTheAppRegisteredAndShown() {
        TestSdk.init()
        // Not installed gives false, and installed, registered and shown gives true. Not shown
        // gives false unless the sdk_config_is_should_show_enabled preference is off. Unregistered
        // gives false unless the isSimulator flag is set.
        assertEquals(false, upiAccountRegistered())
        val paymentsApp = PaymentsAppStub(PAYMENTS_APP).install()
        assertEquals(true, upiAccountRegistered())
        paymentsApp.shown = false
        assertEquals(false, upiAccountRegistered())
        SdkConfig().store.getPreferences().edit().putBoolean("sdk_config_is_should_show_enabled", false).commit()
        assertEquals(true, upiAccountRegistered())
        paymentsApp.registered = false
        assertEquals(false, upiAccountRegistered())
        TestSdk.setMeta(TestSdk.NO_SERVER, "isSimulator" to true)
        assertEquals(true, upiAccountRegistered())
    }

    @Test
    fun mandateSupportNeedsALoggedInAppWithALinkedAccount() {
        TestSdk.init()
        // The expected pairs: no app gives false,false. A logged-in app with a linked account but
        // no recurring-mandate account gives true,false. No linked account gives false,false. An
        // empty reply gives true,true, and unparsable text gives false,false.
        assertEquals(ShouldShowMandateCallbackResult(false, false), mandateSupport())
        val paymentsApp = PaymentsAppStub(PAYMENTS_APP).install()
        paymentsApp.recurringMandate = false
        assertEquals(ShouldShowMandateCallbackResult(true, false), mandateSupport())
        paymentsApp.linkedAccount = false
        assertEquals(ShouldShowMandateCallbackResult(false, false), mandateSupport())
        paymentsApp.reply = ""
        assertEquals(ShouldShowMandateCallbackResult(true, true), mandateSupport())
        paymentsApp.reply = "not json"
        assertEquals(ShouldShowMandateCallbackResult(false, false), mandateSupport())
    }

    @Test
    fun validateUserAsksTheAppWithTheEncodedNumber() {
        TestSdk.init()
        val paymentsApp = PaymentsAppStub(PAYMENTS_APP).install()
        // The number reaches the app Base64-encoded, and the app compares the decoded text with
        // its own mobileNumber. An empty reply reads as VALID, and unparsable text reads as
        // INVALID.
        assertEquals(UserValidityStatus.VALID, validity(paymentsApp.mobileNumber))
        assertEquals(UserValidityStatus.INVALID, validity("9000000000"))
        paymentsApp.reply = ""
        assertEquals(UserValidityStatus.VALID, validity("9000000000"))
        paymentsApp.reply = "not json"
        assertEquals(UserValidityStatus.INVALID, validity(paymentsApp.mobileNumber))
    }

    private fun upiAccountRegistered(): Boolean? {
        var answer: Boolean? = null
        PhonePe.isUPIAccountRegistered { answer = it }
        return answer
    }

    private fun mandateSupport(): ShouldShowMandateCallbackResult? {
        var answer: ShouldShowMandateCallbackResult? = null
        PhonePe.isMandateSupported { answer = it }
        return answer
    }

    private fun validity(mobileNumber: String): String? {
        var answer: String? = null
        PhonePe.validateUser(mobileNumber) { answer = it }
        return answer
    }
}
