package core

/** Keeps the order that a payment is for; a payment for a reported order uses its order token. */
object PaymentReporter {

    private const val REPORTED_ORDER_ID = "reportedOrderId"

    fun reportOrder(dataFactory: DataFactory, orderId: String) {
        dataFactory.put(REPORTED_ORDER_ID, orderId)
    }

    /**
     * An empty order id counts as not reported, the same as none.
     */
    fun usesOBearer(dataFactory: DataFactory): Boolean =
        !dataFactory.read(REPORTED_ORDER_ID).isNullOrEmpty()
}
