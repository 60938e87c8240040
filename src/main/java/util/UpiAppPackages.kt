package util

/** Package names of the payments app. */
class UpiAppPackages {
    companion object {
        const val PAYMENTS_APP = "com.valdano.app"
        /**
         * getPhonePePackageName picks this one only when init's environment is SANDBOX.
         */
        const val PAYMENTS_APP_SIMULATOR = "com.valdano.simulator"
    }
}
