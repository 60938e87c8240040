// An example merchant app, not part of the SDK: one screen that initialises the SDK, asks about the
// payments app, checks availability, starts a gateway payment and shows the result that comes back.
package example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.valdano.intent.sdk.api.AvailabilityCheckRequest
import com.valdano.intent.sdk.api.B2BPGRequest
import com.valdano.intent.sdk.api.PhonePe
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import org.json.JSONObject

class MerchantActivity : Activity() {

    private lateinit var steps: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        steps = TextView(this)
        setContentView(steps)
        // The init result is shown as it returns.
        show("init", PhonePe.init(this, PhonePeEnvironment.RELEASE, "MERCHANT1", "APP1"))
        show("payments app installed and UPI registered", PhonePe.isPhonePeAppInstalled(true))
        // runOnUiThread moves the update onto the main thread, where the TextView must be changed.
        // pay() starts only after the availability answer arrives, whatever that answer is.
        PhonePe.checkAvailability(AvailabilityCheckRequest("9876543210")) { available, code ->
            runOnUiThread {
                show("availability", "$available ($code)")
                pay()
            }
        }
    }

    private fun pay() {
        // The mode JSON holds its type plus the UPI link fields. B2BPGRequest takes it as a
        // string, with the type repeated in the paymentMode argument.
        val upiIntent = JSONObject().put("type", "UPI_INTENT").put("pa", "shop@upi").put("am", "10.00").put("tr", "ORDER1")
        val request = B2BPGRequest("ORDER1", "ORDER-TOKEN", "UPI_INTENT", upiIntent.toString())
        show("gateway payment started", request.orderId)
        // PAY tags the request for onActivityResult. The package names the app that the SDK screen
        // pays in.
        startActivityForResult(PhonePe.getImplicitIntent(this, request, "com.valdano.app"), PAY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK reads the response extra, which may still be null. Any other code, such
        // as an SDK screen's RESULT_CANCELED, shows cancelled.
        show("payment result", if (resultCode == RESULT_OK) data?.getStringExtra("response") else "cancelled")
    }

    /**
     * steps is set at the start of onCreate, before the first call here.
     */
    private fun show(step: String, result: Any?) {
        println("$step: $result")
        steps.append("$step: $result\n")
    }

    private companion object {
        const val PAY = 1
    }
}
