/*
 * Errors always go to Log.e, whatever the flag. Debug and info messages are dropped unless
 * loggingEnabled, which init sets, is true.
 */
package logging

import android.util.Log

/** The SDK's log, to android.util.Log; debug and info only when init enabled logging. */
class Logger {

    /**
     * Only forwards to error, for callers that pass an exception.
     */
    fun logError(tag: String, message: String, e: Throwable?) = error(tag, message, e)

    fun error(tag: String, message: String, e: Throwable?) {
        Log.e(tag, message, e)
    }

    companion object {
        @JvmStatic
        val instance = Logger()

        @JvmStatic
        var loggingEnabled = false

        @JvmStatic
        fun debug(tag: String, message: String) {
            if (loggingEnabled) Log.d(tag, message)
        }

        @JvmStatic
        fun info(tag: String, message: String) {
            if (loggingEnabled) Log.i(tag, message)
        }

        @JvmStatic
        fun error(tag: String, message: String) {
            Log.e(tag, message)
        }
    }
}
