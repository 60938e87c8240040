package util

/** The SDK's calls, as their events name them. */
enum class SdkApi {
    /**
     * Each name is sent as an event name by ApiEventLogger.logApiCall.
     */
    DEBIT,
    DEBIT_OPEN_INTENT,
    DEBIT_OPEN_INTENT_WITH_APP,
    PG_PAY,
    PG_PAY_DIRECT,
    IS_UPI_ACCOUNT_REGISTERED,
    IS_MANDATE_SUPPORTED,
    CHECK_AVAILABILITY,
    VALIDATE_USER,
    GET_UPI_APPS
}
