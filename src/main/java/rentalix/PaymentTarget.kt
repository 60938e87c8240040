/*
 * Shared payment contract whose default startPayment stores the order id in the factory, reports
 * the order, then logs the SDK call.
 */
package rentalix

import core.DataFactory
import core.PaymentReporter
import util.ApiEventLogger
import util.SdkApi

interface PaymentTarget<T> {

    fun startPayment(
        objectFactory: DataFactory,
        orderId: String,
        packageName: String?,
        paymentModeType: String,
        merchantRequest: String,
        sdkApiName: SdkApi
    ) {
        objectFactory.put("merchantOrderId", orderId)
        PaymentReporter.reportOrder(objectFactory, orderId)
        // A null packageName is logged as an empty string, so the map always holds all three keys.
        ApiEventLogger.logApiCall(
            sdkApiName,
            mapOf(
                "merchantRequest" to merchantRequest,
                "packageName" to (packageName ?: ""),
                "paymentModeType" to paymentModeType,
            ),
        )
    }
}
