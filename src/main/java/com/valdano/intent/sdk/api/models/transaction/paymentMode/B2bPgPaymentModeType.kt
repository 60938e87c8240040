/*
 * The payment mode types whose names a gateway request carries as paymentMode.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

enum class B2bPgPaymentModeType {
    PAY_PAGE,
    UPI_INTENT
}
