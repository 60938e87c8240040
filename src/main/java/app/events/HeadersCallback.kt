package app.events

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Resumes the waiting getHeaders with the headers. */
class HeadersCallback(private val continuation: Continuation<Map<String, String>>) : (MutableMap<String, String>) -> Unit {
    /**
     * A continuation may be resumed only once, so invoke this once.
     */
    override fun invoke(headers: MutableMap<String, String>) = continuation.resume(headers)
}
