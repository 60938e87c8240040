package sdk.payment

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Resumes the waiting sendPayment with the headers. */
class PaymentCallback(
    private val continuation: Continuation<MutableMap<String?, String?>?>
) : (MutableMap<String?, String?>) -> Unit {
    /**
     * A continuation can be resumed only once, so invoke this once.
     */
    override fun invoke(headers: MutableMap<String?, String?>) = continuation.resume(headers)
}
