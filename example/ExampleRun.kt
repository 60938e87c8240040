// Runs the example merchant app under Robolectric, the stand-ins playing the phone's payments app
// and the gateway, and prints each step. An example, not a test: mvn -q test -Dtest=ExampleRun
package example

import android.app.Activity
import android.os.Looper
import com.valdano.intent.sdk.api.TestSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayServerStub
import stubs.PaymentsAppStub

@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() = GatewayServerStub().use { gateway ->
        TestSdk.setMeta(gateway.baseUrl)
        val paymentsApp = PaymentsAppStub("com.valdano.app").install()
        paymentsApp.pays = true
        val merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        TestSdk.awaitStartedOrFinished(merchant)

        // Robolectric records a started activity but never launches it, so each screen is launched
        // by hand from its recorded intent.
        val sdkScreen = shadowOf(merchant).nextStartedActivityForResult.intent
        val screen = TestSdk.launch(sdkScreen)
        TestSdk.awaitStartedOrFinished(screen)
        val payment = shadowOf(screen).nextStartedActivityForResult.intent
        println("payments app opened: ${payment.dataString}")
        shadowOf(screen).receiveResult(payment, Activity.RESULT_OK, paymentsApp.answer(payment))
        // The merchant gets what the SDK screen passed to setResult, which is the payments app's
        // answer unchanged.
        shadowOf(merchant).receiveResult(sdkScreen, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
