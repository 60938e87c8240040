package requests

import core.DataFactory

/** A question for the payments app: the method it answers and its argument. */
sealed class AppRequest(val method: String, val argument: String?) {

    /**
     * The merchant id is read when the request is built.
     */
    class ShouldShowRequest(dataFactory: DataFactory) :
        AppRequest("shouldShow", dataFactory.read("merchantId"))

    class MandateSupportRequest(dataFactory: DataFactory) :
        AppRequest("isMandateSupported", dataFactory.read("merchantId"))

    /**
     * encodedMobileNumber goes to the app unchanged as the call's argument.
     */
    class ValidateUserRequest(dataFactory: DataFactory, encodedMobileNumber: String) :
        AppRequest("validateUser", encodedMobileNumber)
}
