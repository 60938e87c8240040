package network

import core.DataFactory

object ApiEnvironments {

    /** The gateway's hosts; the merchant app's meta-data com.valdano.android.sdk.baseUrl, when set, replaces them. */
    enum class Environment(private val defaultUrl: String) {
        API_UAT("https://api-preprod.valdano.com"),
        API_PRODUCTION("https://api.valdano.com"),
        SIMULATOR_UAT("https://mercury-uat.valdano.com"),
        SIMULATOR_STAGE("https://mercury-stg.valdano.com");

        /**
         * Read from the manifest on every access, so appContext must be set. One baseUrl overrides
         * all four hosts alike.
         */
        val url: String
            get() = DataFactory.getMeta<String?>("com.valdano.android.sdk.baseUrl") ?: defaultUrl
    }
}
