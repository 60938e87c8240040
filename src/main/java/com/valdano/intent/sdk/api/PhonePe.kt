/*
 * Exposes a payment SDK's merchant-facing API as static methods in two groups: builders that
 * return Intents for the SDK's transaction activities, and checks (UPI registration, mandate
 * support, availability, user validity) that answer through caller-supplied callbacks. Nearly
 * every method first fetches the shared data factory from SdkCore and reads services and settings
 * from it. The checks send a request through SdkCore.sendAppRequest or AvailabilityApi and parse
 * the JSON reply, substituting fixed defaults for empty or malformed replies. Each check's answer
 * then passes through a send...Result helper, which emits one analytics event and then invokes the
 * callback. The availability check also posts a timeout on a Handler and shares an AtomicBoolean
 * with it, so only one final response goes out.
 */
package com.valdano.intent.sdk.api

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.Nullable
import availability.AvailabilityApi
import callback.AvailabilityCallbackAdapter
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.SDKType
import com.valdano.intent.sdk.contracts.DeviceIdListener
import com.valdano.intent.sdk.ui.OpenIntentTransactionActivity
import com.valdano.intent.sdk.ui.TransactionActivity
import com.valdano.intent.sdk.ui.UpiAppsSelectionDialogActivity
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.AnalyticsReporter
import core.DataFactory
import core.SdkCore
import data.SdkConfig
import data.SdkContext
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import requests.AppRequest
import session.SessionInfo
import util.ApiEventLogger
import util.AppUtils
import util.DeviceIdProvider
import util.SdkApi
import util.UpiAppPackages

class PhonePe {

    @MerchantAPI
    fun isInUATMode(): Boolean {
        // The discarded getDataFactory call runs before the static metadata read, so if it throws
        // PhonePeInitException the read is skipped and the catch below returns false.
        return try {
            SdkCore.getDataFactory()
            AppUtils.isTrue(DataFactory.getMetaData("com.valdano.android.sdk.isUAT") as Boolean?)
        } catch (e: PhonePeInitException) {
            Logger.instance.logError(
                TAG, "error in isInUATMode : ${e.message}", e
            )
            false
        }
    }


    /**
     * Everything here reads or writes process-wide state held by SdkCore and DataFactory, so the
     * results depend on what earlier calls such as init and setFlowId stored.
     */
    companion object {

        /**
         * Log tag for this class's Logger calls. Failures while sending analytics are logged under
         * the separate "EventDebug" tag.
         */
        private const val TAG = "PhonePe"


        /**
         * Delegates to PhonePeKt.init, which takes merchantId before the environment and a
         * constant false as its fourth argument. The Boolean it returns is passed back unchanged.
         */
        @MerchantAPI
        @JvmStatic
        fun init(
            context: Context,
            phonePeEnvironment: PhonePeEnvironment,
            merchantId: String,
            appId: String?,
        ): Boolean {

            return PhonePeKt.init(context, merchantId, phonePeEnvironment, false, appId)
        }

        /**
         * Writes a process-wide field on SdkCore, so a later call overwrites the value for every
         * flow that reads it afterwards.
         */
        @MerchantAPI
        @JvmStatic
        fun setAdditionalInfo(sdkType: SDKType) {
            SdkCore.sdkType = sdkType
        }

        @MerchantAPI
        @Nullable
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getTransactionIntent(request: TransactionRequest): Intent? {
            // The request's toString output is what the API-call event records, so changing that
            // method changes the logged data.
            val params = HashMap<String, String>()
            params["merchantRequest"] = request.toString()
            ApiEventLogger.logApiCall(SdkApi.DEBIT, params)

            // The result is discarded. The call runs before the static DataFactory.appContext
            // read, so an exception from it aborts the method before any Intent is built.
            SdkCore.getDataFactory()
            val context = DataFactory.appContext
            val dataFactory = SdkCore.getDataFactory()
            val sdkContext =
                dataFactory.get(SdkContext::class.java)
            // Every Intent builder in this class uses the same three parcelable keys
            // ("data_factory", "request", "sdk_context"). The receiving activities therefore get
            // the same bundle shape whichever entry point built the Intent.
            val bundle = Bundle()
            bundle.putParcelable("data_factory", dataFactory)
            bundle.putParcelable("request", request)
            bundle.putParcelable("sdk_context", sdkContext)
            // Unlike the getImplicitIntent overloads, this one takes no Context. It targets
            // TransactionActivity using the application context stored in DataFactory.
            val intent = Intent(context, TransactionActivity::class.java)
            intent.putExtras(bundle)
            return intent
        }

        /**
         * Unlike the three-argument overloads, this one adds no package name to the bundle and
         * targets UpiAppsSelectionDialogActivity.
         */
        @MerchantAPI
        @Nullable
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getImplicitIntent(context: Context, request: TransactionRequest): Intent? {
            val params = HashMap<String, String>()
            params["merchantRequest"] = request.toString()
            ApiEventLogger.logApiCall(SdkApi.DEBIT_OPEN_INTENT, params)

            val dataFactory = SdkCore.getDataFactory()
            val sdkContext =
                dataFactory.get(SdkContext::class.java)
            val bundle = Bundle()
            bundle.putParcelable("data_factory", dataFactory)
            bundle.putParcelable("request", request)
            bundle.putParcelable("sdk_context", sdkContext)
            val intent = Intent(context, UpiAppsSelectionDialogActivity::class.java)
            intent.putExtras(bundle)
            return intent
        }

        @MerchantAPI
        @Nullable
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getImplicitIntent(
            context: Context,
            request: TransactionRequest,
            openIntentWithApp: String?
        ): Intent? {
            val params = HashMap<String, String?>()
            params["merchantRequest"] = request.toString()
            params["openIntentWithApp"] = openIntentWithApp
            ApiEventLogger.logApiCall(SdkApi.DEBIT_OPEN_INTENT_WITH_APP, params)

            // The install check runs before the factory is touched. If AppUtils reports
            // openIntentWithApp as not installed, a not-installed event is logged and
            // PhonePeInitException is thrown, so this path never returns null.
            return if (AppUtils.isAppInstalled(
                    context,
                    openIntentWithApp
                )
            ) {
                val dataFactory = SdkCore.getDataFactory()
                val sdkContext =
                    dataFactory.get(SdkContext::class.java)
                val bundle = Bundle()
                bundle.putParcelable("data_factory", dataFactory)
                bundle.putParcelable("request", request)
                bundle.putParcelable("sdk_context", sdkContext)
                bundle.putString("openIntentWithApp", openIntentWithApp)
                // Carries the chosen package under "openIntentWithApp" in addition to the three
                // common keys.
                val intent = Intent(context, OpenIntentTransactionActivity::class.java)
                intent.putExtras(bundle)
                intent
            } else {
                ApiEventLogger.logAppNotInstalled()
                throw PhonePeInitException("App is not installed on user's device")
            }
        }

        /**
         * This B2B PG overload performs no install check. It always builds a B2bPgActivity Intent
         * and marks the flow with KEY_B2B_PG_FLOW set to "V1".
         */
        @MerchantAPI
        @Nullable
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getImplicitIntent(
            context: Context,
            request: B2BPGRequest,
            openIntentWithApp: String?
        ): Intent? {
            val params = HashMap<String, String>()
            params["merchantRequest"] = request.toString()
            ApiEventLogger.logApiCall(SdkApi.PG_PAY, params)
            val sdkContext =
                SdkCore.getDataFactory().get(SdkContext::class.java)
            val dataFactory = SdkCore.getDataFactory()
            val bundle = Bundle()
            bundle.putParcelable("data_factory", dataFactory)
            bundle.putParcelable("request", request)
            bundle.putParcelable("sdk_context", sdkContext)
            bundle.putString("openIntentWithApp", openIntentWithApp)
            bundle.putString("KEY_B2B_PG_FLOW", "V1")
            val intent = Intent(context, B2bPgActivity::class.java)
            intent.putExtras(bundle)
            return intent
        }

        /**
         * Takes the request as a raw string. Analytics records it under "merchantRequest" and the
         * package under "packageName" rather than "openIntentWithApp".
         */
        @MerchantAPI
        @Nullable
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getImplicitIntent(
            context: Context,
            request: String,
            openIntentWithApp: String?
        ): Intent? {
            val params = HashMap<String, String?>()
            params["merchantRequest"] = request
            params["packageName"] =
                openIntentWithApp
            ApiEventLogger.logApiCall(SdkApi.PG_PAY_DIRECT, params)
            val sdkContext =
                SdkCore.getDataFactory().get(SdkContext::class.java)
            val dataFactory = SdkCore.getDataFactory()
            val bundle = Bundle()
            bundle.putParcelable("data_factory", dataFactory)
            // The "request" key is present but null. The caller's string travels instead in the
            // separate B2B_PG_Response extra, which is added after putExtras.
            bundle.putParcelable("request", null)
            bundle.putParcelable("sdk_context", sdkContext)
            bundle.putString("openIntentWithApp", openIntentWithApp)
            bundle.putString("KEY_B2B_PG_FLOW", "V1")
            val intent = Intent(context, B2bPgActivity::class.java)
            intent.putExtras(bundle)
            intent.putExtra("B2B_PG_Response", request)
            return intent
        }

        @MerchantAPI
        @JvmStatic
        fun getSDKVersion(): String {
            // Returns a hard-coded literal, not a value read from package metadata.
            return "3.1.0-1906956-SNAPSHOT"
        }

        /**
         * The context parameter is not used. The DeviceIdProvider comes from the data factory, and
         * the device id reaches the caller through the listener passed to fetchDeviceId.
         */
        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getDeviceId(context: Context, listener: DeviceIdListener) {
            val deviceIdProvider = SdkCore.getDataFactory()
                .get(DeviceIdProvider::class.java)
            deviceIdProvider.fetchDeviceId(true, listener)
        }

        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun isPhonePeAppInstalled(checkWithVersion: Boolean): Boolean {
            // Despite its name, checkWithVersion compares no versions here. When true it also
            // requires SdkCore.isUpiAccountRegistered, and && skips that lookup if the app is
            // missing. Example: an app that is installed but not registered yields false for true
            // and true for false.
            return if (checkWithVersion) {
                AppUtils.isAppInstalled(
                    DataFactory.appContext,
                    AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                ) && SdkCore.isUpiAccountRegistered(
                    SdkCore.getDataFactory(),
                    AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                )
            } else {
                AppUtils.isAppInstalled(
                    DataFactory.appContext,
                    AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                )
            }
        }

        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun isGooglePayAppInstalled(checkWithVersion: Boolean): Boolean {
            // Same logic as isPhonePeAppInstalled, except that the package name is hard-coded
            // rather than taken from AppUtils.getPhonePePackageName.
            return if (checkWithVersion) {
                val dataFactory = SdkCore.getDataFactory()
                val context = DataFactory.appContext
                dataFactory.get(UpiAppPackages::class.java)
                if (AppUtils.isAppInstalled(context, "com.google.android.apps.nbu.paisa.user")) {
                    val registrationDataFactory = SdkCore.getDataFactory()
                    SdkCore.getDataFactory().get(UpiAppPackages::class.java)
                    SdkCore.isUpiAccountRegistered(
                        registrationDataFactory,
                        "com.google.android.apps.nbu.paisa.user"
                    )
                } else {
                    false
                }
            } else {
                val dataFactory = SdkCore.getDataFactory()
                val context = DataFactory.appContext
                dataFactory.get(UpiAppPackages::class.java)
                AppUtils.isAppInstalled(context, "com.google.android.apps.nbu.paisa.user")
            }
        }

        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun isPayTMAppInstalled(checkWithVersion: Boolean): Boolean {
            // Same logic as isGooglePayAppInstalled, with a different hard-coded package name.
            return if (checkWithVersion) {
                val dataFactory = SdkCore.getDataFactory()
                val context = DataFactory.appContext
                dataFactory.get(UpiAppPackages::class.java)
                if (AppUtils.isAppInstalled(context, "net.one97.paytm")) {
                    val registrationDataFactory = SdkCore.getDataFactory()
                    SdkCore.getDataFactory().get(UpiAppPackages::class.java)
                    SdkCore.isUpiAccountRegistered(registrationDataFactory, "net.one97.paytm")
                } else {
                    false
                }
            } else {
                val dataFactory = SdkCore.getDataFactory()
                val context = DataFactory.appContext
                dataFactory.get(UpiAppPackages::class.java)
                AppUtils.isAppInstalled(context, "net.one97.paytm")
            }
        }

        /**
         * The callback receives show && isRegistered, computed in sendUpiAccountRegisteredResult.
         * When the app is installed, registration is read synchronously; the should-show flag may
         * arrive later through the app request.
         */
        @MerchantAPI
        @JvmStatic
        @Throws(PhonePeInitException::class)
        fun isUPIAccountRegistered(callback: ShowPhonePeCallback) {
            val params = HashMap<String, String>()
            ApiEventLogger.logApiCall(SdkApi.IS_UPI_ACCOUNT_REGISTERED, params)
            // when the app checks are bypassed every result is positive
            if (SdkCore.isAppCheckBypassed(SdkCore.getDataFactory())) {
                sendUpiAccountRegisteredResult(true, callback, true)
            } else if (AppUtils.isAppInstalled(
                    DataFactory.appContext,
                    AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                )
            ) {
                // Computed before branching, so the asynchronous should-show path and the
                // config-disabled path combine the same registration value.
                val isUpiAccountRegistered = SdkCore.isUpiAccountRegistered(
                    SdkCore.getDataFactory(),
                    AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                )
                // A stored config flag that defaults to true when never written. The app request
                // is therefore made unless the config explicitly disables it.
                if (SdkCore.getDataFactory()
                        .get(SdkConfig::class.java)
                        .store.getPreferences().getBoolean(
                            "sdk_config_is_should_show_enabled",
                            true
                        )
                ) {
                    // it is the should-show value from fetchShouldShowPhonePe. If building or
                    // delivering the result throws, the error is logged and the caller receives
                    // false.
                    fetchShouldShowPhonePe {
                        try {
                            sendUpiAccountRegisteredResult(
                                it,
                                callback,
                                isUpiAccountRegistered
                            )
                        } catch (e: Exception) {
                            ApiEventLogger.logError(e.message)
                            sendUpiAccountRegisteredResult(false, callback, false)
                        }
                    }
                } else {
                    // With the should-show step disabled, show is taken as true, so the answer
                    // equals the registration check alone.
                    sendUpiAccountRegisteredResult(true, callback, isUpiAccountRegistered)
                }
            } else {
                ApiEventLogger.logAppNotInstalled()
                sendUpiAccountRegisteredResult(false, callback, false)
            }
        }

        /**
         * Delivers two flags through sendMandateSupportedResult. App check bypassed gives (true,
         * true); app missing gives (false, false); otherwise the app's JSON reply decides.
         */
        @MerchantAPI
        @JvmStatic
        @Throws(PhonePeInitException::class)
        fun isMandateSupported(callback: ShouldShowMandateCallback?) {
            Logger.debug(TAG, "isMandateSupported started")
            ApiEventLogger.logApiCall(SdkApi.IS_MANDATE_SUPPORTED, null)
            if (SdkCore.isAppCheckBypassed(SdkCore.getDataFactory())) {
                sendMandateSupportedResult(true, true, callback)
            } else if (AppUtils.isAppInstalled(
                    DataFactory.appContext,
                    AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                )
            ) {
                // The reply lambda does nothing when callback is null. A null callback still
                // triggers the app request, but nothing is delivered on this path.
                SdkCore.sendAppRequest(
                    SdkCore.getDataFactory(),
                    AppRequest.MandateSupportRequest(SdkCore.getDataFactory())
                ) { result ->
                    if (callback != null) {
                        if (result.isNullOrEmpty().not()) {
                            try {
                                val jsonObject = JSONObject(result)
                                // Any exception while parsing the reply, including malformed JSON,
                                // results in (false, false).
                                val mandateSupportResult = parseMandateSupportResult(jsonObject)
                                Logger.info(
                                    TAG,
                                    "sending result $mandateSupportResult"
                                )
                                sendMandateSupportedResult(
                                    mandateSupportResult.isSingleMandateSupported(),
                                    mandateSupportResult.isRecurringMandateSupported(),
                                    callback
                                )
                            } catch (e: Exception) {
                                Logger.error(TAG, "error while reading app response${e.message}")
                                ApiEventLogger.logError(e.message)
                                sendMandateSupportedResult(false, false, callback)
                            }
                        } else {
                            Logger.info(TAG, "result is null or empty")
                            // A null or empty reply counts as support for both mandate kinds, the
                            // opposite of the parse-failure outcome.
                            sendMandateSupportedResult(true, true, callback)
                        }
                    }
                }
            } else {
                Logger.debug(TAG, "app is not installed")
                ApiEventLogger.logAppNotInstalled()
                sendMandateSupportedResult(false, false, callback)
            }
        }

        /**
         * Emits IS_MANDATE_SUPPORTED_SDK_RESULT_SENT with both flags as strings, then calls the
         * callback. Event errors are only logged, so analytics never blocks the response. The
         * callback is dereferenced with !!, so a null callback throws here.
         */
        @JvmStatic
        fun sendMandateSupportedResult(
            isUpiSingleMandateSupported: Boolean,
            isUpiRecurringMandateSupported: Boolean,
            callback: ShouldShowMandateCallback?
        ) {
            val params = mapOf(
                "isSingleMandateSupported" to
                        isUpiSingleMandateSupported.toString(),
                "isRecurringMandateSupported" to
                        isUpiRecurringMandateSupported.toString()
            )
            try {
                val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                val event = reporter.createEvent("IS_MANDATE_SUPPORTED_SDK_RESULT_SENT")
                for ((key, value) in params) {
                    event.put(key, value)
                }
                reporter.sendEvent(event)
            } catch (e: Exception) {
                Logger.instance.logError("EventDebug", "error in send event", e)
            }
            callback!!.onResponse(
                ShouldShowMandateCallbackResult(
                    isUpiSingleMandateSupported,
                    isUpiRecurringMandateSupported
                )
            )
        }

        /**
         * Checks run in this order, and each outcome ends in one callback call: bypass gives
         * (true, "SUCCESS"); app missing gives (false, "PHONEPE_APP_NOT_INSTALLED"); unregistered
         * gives (false, "UPI_NOT_REGISTERED"); remote check disabled gives (true, "SUCCESS").
         * Otherwise startAvailabilityCheck runs.
         */
        @MerchantAPI
        @JvmStatic
        @Throws(PhonePeInitException::class)
        fun checkAvailability(
            request: AvailabilityCheckRequest,
            callback: CheckPhonePeAvailabilityCallback
        ) {
            val params = HashMap<String, String>()
            params["merchantRequest"] = request.toString()
            ApiEventLogger.logApiCall(
                SdkApi.CHECK_AVAILABILITY,
                params
            )
            // A fresh flag per call. Only this call's remote result and timeout share it, so
            // separate calls never suppress each other's responses.
            val responseSent = AtomicBoolean(false)
            if (!SdkCore.isAppCheckBypassed(SdkCore.getDataFactory())) {
                if (AppUtils.isAppInstalled(
                        DataFactory.appContext,
                        AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                    ).not()
                ) {
                    sendAvailabilityFinalResponse(
                        false,
                        "PHONEPE_APP_NOT_INSTALLED",
                        responseSent,
                        callback
                    )
                } else {
                    if (SdkCore.isUpiAccountRegistered(
                            SdkCore.getDataFactory(),
                            AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
                        ).not()
                    ) {
                        sendAvailabilityFinalResponse(
                            false,
                            "UPI_NOT_REGISTERED",
                            responseSent,
                            callback
                        )
                    } else {
                        val sdkConfig =
                            SdkCore.getDataFactory().get(SdkConfig::class.java)
                        // Both settings come from stored preferences. When nothing is stored, the
                        // remote check is enabled and the timeout is 5000 ms.
                        val isAvailabilityCheckEnabled = sdkConfig.store.getPreferences()
                            .getBoolean(
                                "availability_check_enabled",
                                true
                            )
                        val checkAvailabilityTimeoutMs = sdkConfig.store.getPreferences()
                            .getLong(
                                "availability_check_timeout_ms",
                                5000L
                            )
                        if (isAvailabilityCheckEnabled) {
                            startAvailabilityCheck(
                                responseSent,
                                checkAvailabilityTimeoutMs,
                                request,
                                callback
                            )
                        } else {
                            sendAvailabilityFinalResponse(
                                true,
                                "SUCCESS",
                                responseSent,
                                callback
                            )
                        }
                    }
                }
            } else {
                sendAvailabilityFinalResponse(
                    true,
                    "SUCCESS",
                    responseSent,
                    callback
                )
            }
        }

        /**
         * App check bypassed gives the status for true. Otherwise the app is asked with the number
         * as encoded by AppUtils.encodeMobileNumber. A null or empty reply counts as valid, and
         * malformed JSON counts as invalid.
         */
        @MerchantAPI
        @JvmStatic
        @Throws(PhonePeInitException::class)
        fun validateUser(mobileNumber: String, callback: UserValidityCallback) {
            val params = HashMap<String, String?>()
            params["mobileNumber"] = mobileNumber
            ApiEventLogger.logApiCall(SdkApi.VALIDATE_USER, params)

            if (SdkCore.isAppCheckBypassed(SdkCore.getDataFactory())) {
                sendValidateUserResult(
                    UserValidityStatus.getValidityStatus(true),
                    callback
                )
            } else {
                try {
                    SdkCore.sendAppRequest(
                        SdkCore.getDataFactory(),
                        AppRequest.ValidateUserRequest(
                            SdkCore.getDataFactory(),
                            AppUtils.encodeMobileNumber(mobileNumber)
                        )
                    ) { result ->
                        val validityStatus: String
                        if (result.isNullOrEmpty().not()) {
                            try {
                                val jsonObject = JSONObject(result)
                                // optBoolean without a default returns false when the key is
                                // absent, so a JSON reply lacking isPhoneNumberValid counts as
                                // invalid.
                                val isPhoneNumberValid =
                                    jsonObject.optBoolean("isPhoneNumberValid")
                                validityStatus =
                                    UserValidityStatus.getValidityStatus(isPhoneNumberValid)
                                sendValidateUserResult(validityStatus, callback)
                            } catch (e: JSONException) {
                                sendValidateUserResult(
                                    UserValidityStatus.getValidityStatus(false),
                                    callback
                                )
                            }
                        } else {
                            validityStatus =
                                UserValidityStatus.getValidityStatus(true)
                            sendValidateUserResult(validityStatus, callback)
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions that escape sendAppRequest are logged and answered with the
                    // status for false.
                    ApiEventLogger.logError(e.message)
                    sendValidateUserResult(
                        UserValidityStatus.getValidityStatus(false),
                        callback
                    )
                }
            }
        }

        /**
         * Follows the same pattern as sendMandateSupportedResult: one
         * VALIDATE_USER_SDK_RESULT_SENT event carrying the status string, event errors only
         * logged, then the callback.
         */
        @JvmStatic
        fun sendValidateUserResult(
            userStatus: String,
            callback: UserValidityCallback
        ) {
            val params = mapOf(
                "result" to userStatus
            )
            try {
                val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                val event = reporter.createEvent("VALIDATE_USER_SDK_RESULT_SENT")
                for ((key, value) in params) {
                    event.put(key, value)
                }
                reporter.sendEvent(event)
            } catch (e: Exception) {
                Logger.instance.logError("EventDebug", "error in send event", e)
            }
            callback.onResponse(userStatus)
        }


        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getPhonePeAppVersionCode(): Long {
            // Resolved through the data factory, so it follows whatever package
            // AppUtils.getPhonePePackageName picks for the current configuration.
            val packageName = AppUtils.getPhonePePackageName(SdkCore.getDataFactory())
            return AppUtils.getAppVersionCode(
                SdkCore.getDataFactory(),
                packageName
            )
        }

        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getUpiApps(): List<UPIApplicationInfo> {
            ApiEventLogger.logApiCall(SdkApi.GET_UPI_APPS, null)
            return SdkCore.getUpiApps(SdkCore.getDataFactory())
        }

        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun getPackageSignature(): String {
            // Same discarded-call pattern as getTransactionIntent: the factory is fetched before
            // the static DataFactory read.
            SdkCore.getDataFactory()
            return DataFactory.getPackageSignature()
        }

        @MerchantAPI
        @Throws(PhonePeInitException::class)
        @JvmStatic
        fun setFlowId(flowId: String?) {

            // A null flow id is ignored, leaving any flow id set earlier in SdkCore in place.
            if (flowId != null) {
                Logger.debug(TAG, " setting new flow ID : $flowId")
                SdkCore.setFlowId(SdkCore.getDataFactory(), flowId)
            }
        }

        /**
         * Both availability flags count only when loggedIn and linkedUpiBankAccount are both true,
         * and every missing key reads as false. Example: loggedIn true, linkedUpiBankAccount false
         * and singleMandateSupportedAccountAvailable true yields (false, false).
         */
        @JvmStatic
        fun parseMandateSupportResult(jsonObject: JSONObject): ShouldShowMandateCallbackResult {
            Logger.debug(TAG, "json result from app for should show mandate : $jsonObject")
            val loggedIn =
                jsonObject.optBoolean("loggedIn", false)
            val linkedAccount = jsonObject.optBoolean(
                "linkedUpiBankAccount", false
            )
            val isSingleMandateSupportedAccountAvailable = jsonObject.optBoolean(
                "singleMandateSupportedAccountAvailable", false
            )
            val isRecurringMandateSupportedAccountAvailable = jsonObject.optBoolean(
                "recurringMandateSupportedAccountAvailable", false
            )
            return if (loggedIn && linkedAccount) {
                ShouldShowMandateCallbackResult(
                    isSingleMandateSupportedAccountAvailable,
                    isRecurringMandateSupportedAccountAvailable
                )
            } else
                ShouldShowMandateCallbackResult(
                    false,
                    false
                )
        }

        /**
         * Every checkAvailability outcome passes through here. The first call for a given flag
         * sets it, emits CHECK_AVAILABILITY_SDK_FINAL_RESPONSE_SENT with status and code, then
         * calls the callback.
         */
        @JvmStatic
        fun sendAvailabilityFinalResponse(
            status: Boolean,
            statusCode: String,
            responseSent: AtomicBoolean,
            callback: CheckPhonePeAvailabilityCallback
        ) {
            // only the first response (result or timeout) reaches the caller
            if (responseSent.get().not()) {
                // Set before the event and the callback, so a timeout firing while the callback
                // runs sees the flag already set.
                responseSent.set(true)
                val params = mapOf<String, Any>(
                    "checkAvailabilityFinalResponse" to status,
                    "checkAvailabilityFinalResponseCode" to statusCode
                )
                try {
                    val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                    val event = reporter.createEvent("CHECK_AVAILABILITY_SDK_FINAL_RESPONSE_SENT")
                    for ((key, value) in params) {
                        event.put(key, value)
                    }
                    reporter.sendEvent(event)
                } catch (e: Exception) {
                    Logger.instance.logError("EventDebug", "error in send event", e)
                }
                callback.onResponse(status, statusCode)
            }
        }

        /**
         * Runs the remote check with a timeout on the current thread's Looper. If the thread had
         * no looper, one is prepared, and Looper.loop() blocks until onAvailabilityCheckTimeout
         * quits it. Such a call therefore returns only once the timeout fires (5000 ms by
         * default), even if the answer came earlier. On a thread that already has a looper, such
         * as the main thread, the method returns right after starting the request.
         */
        @JvmStatic
        fun startAvailabilityCheck(
            responseSent: AtomicBoolean,
            checkAvailabilityTimeoutMs: Long,
            request: AvailabilityCheckRequest,
            callback: CheckPhonePeAvailabilityCallback,
        ) {
            val startTimeStampMs = System.currentTimeMillis()
            var loopRequired = false
            if (Looper.myLooper() == null) {
                Looper.prepare()
                loopRequired = true
            }
            val handler = Handler(Looper.myLooper()!!)
            // Copied into a val so the posted lambda captures a fixed value rather than the var.
            val quitLooperOnTimeout = loopRequired
            // Posted before the request starts, so the timeout also covers the factory lookups and
            // the remote call below.
            handler.postDelayed(
                { onAvailabilityCheckTimeout(quitLooperOnTimeout, responseSent, checkAvailabilityTimeoutMs, startTimeStampMs, callback) },
                checkAvailabilityTimeoutMs
            )
            try {
                val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                reporter.sendEvent(reporter.createEvent("CHECK_AVAILABILITY_API_CALL_STARTED"))
            } catch (e: Exception) {
                Logger.instance.logError("EventDebug", "error in send event", e)
            }
            val checkAvailabilityInternalCallback = object : CheckPhonePeAvailabilityInternalCallback {
                override fun onSuccess(status: Boolean, statusCode: String) {
                    try {
                        val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                        reporter.sendEvent(reporter.createEvent("CHECK_AVAILABILITY_API_CALL_SUCCESS"))
                    } catch (e: Exception) {
                        Logger.instance.logError("EventDebug", "error in send event", e)
                    }
                    // The remote status and code are passed through unchanged, unless the timeout
                    // already answered.
                    sendAvailabilityFinalResponse(status, statusCode, responseSent, callback)
                }

                // A failed remote check is answered as available, with (true, "SUCCESS"), rather
                // than with the status and code the failure carries.
                override fun onFailure(status: Boolean, statusCode: String) {
                    try {
                        val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                        reporter.sendEvent(reporter.createEvent("CHECK_AVAILABILITY_API_CALL_FAILURE"))
                    } catch (e: Exception) {
                        Logger.instance.logError("EventDebug", "error in send event", e)
                    }
                    sendAvailabilityFinalResponse(true, "SUCCESS", responseSent, callback)
                }
            }
            // Only AvailabilityApi is required. The context and session fall back to null when the
            // factory raises PhonePeInitException for them.
            val availabilityApi = SdkCore.getDataFactory().get(AvailabilityApi::class.java)
            val sdkContext: SdkContext? =
                try {
                    SdkCore.getDataFactory().get(SdkContext::class.java)
                } catch (_: PhonePeInitException) {
                   null
                }

            val sessionInfo: SessionInfo? =
                try {
                    SdkCore.getDataFactory().get(SessionInfo::class.java)
                } catch (_: PhonePeInitException) {
                    null
                }
            availabilityApi.checkAvailability(
                request, sdkContext, sessionInfo,
                AvailabilityCallbackAdapter(checkAvailabilityInternalCallback)
            )
            if (loopRequired) {
                Looper.loop()
            }
        }

        /**
         * The Handler runs this on the looper of the thread that started the check. It quits that
         * looper only if startAvailabilityCheck created it and it is not the main looper, and it
         * does so even when a response was already sent; this is what lets the blocked
         * Looper.loop() return. If no response has gone out, it reports the timeout and answers
         * (true, "SUCCESS").
         */
        @JvmStatic
        fun onAvailabilityCheckTimeout(
            loopRequired: Boolean,
            responseSent: AtomicBoolean,
            checkAvailabilityTimeoutMs: Long,
            startTimeStampMs: Long,
            callback: CheckPhonePeAvailabilityCallback
        ) {
            val finishTimeStampMs = System.currentTimeMillis()
            if (loopRequired) {
                val looper = Looper.myLooper()
                if (looper != null && looper != Looper.getMainLooper()) {
                    Looper.myLooper()?.quit()
                }
            }
            if (responseSent.get().not()) {
                // Example: a start at 1000 ms and a firing at 6012 ms give timeTakenMs 5012
                // against a configured 5000, which shows how late the handler ran.
                val timeTakenMs = finishTimeStampMs - startTimeStampMs
                val params = mapOf(
                    "checkAvailabilityTimeoutMs" to checkAvailabilityTimeoutMs,
                    "timeTakenMs" to timeTakenMs
                )
                try {
                    val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                    val event = reporter.createEvent("CHECK_AVAILABILITY_API_CALL_TIMED_OUT")
                    for ((key, value) in params) {
                        event.put(key, value)
                    }
                    reporter.sendEvent(event)
                } catch (e: Exception) {
                    Logger.instance.logError("EventDebug", "error in send event", e)
                }
                sendAvailabilityFinalResponse(
                    true,
                    "SUCCESS",
                    responseSent,
                    callback
                )
            }
        }

        /**
         * App missing gives false, and the !! dereference means a null callback throws on that
         * path. Otherwise the app's reply decides: an empty reply, a missing "result" key or a
         * parse error each yield true. With a null callback the request is still sent, but the
         * reply is dropped.
         */
        @JvmStatic
        @Throws(PhonePeInitException::class)
        fun fetchShouldShowPhonePe(callback: ShowPhonePeCallback?) {
            val dataFactory = SdkCore.getDataFactory()
            if (AppUtils.isAppInstalled(
                    DataFactory.appContext,
                    AppUtils.getPhonePePackageName(dataFactory)
                )
            ) {
                SdkCore.sendAppRequest(
                    SdkCore.getDataFactory(),
                    AppRequest.ShouldShowRequest(SdkCore.getDataFactory())
                ) { result ->
                    if (callback != null) {
                        if (result.isNullOrEmpty().not()) {
                            try {
                                val jsonObject = JSONObject(result)
                                val shouldShowPhonePe =
                                    jsonObject.optBoolean("result", true)
                                callback.onResponse(shouldShowPhonePe)
                            } catch (e: Exception) {
                                ApiEventLogger.logError(e.message)
                                callback.onResponse(true)
                            }
                        } else {
                            callback.onResponse(true)
                        }
                    }
                }
            } else {
                ApiEventLogger.logAppNotInstalled()
                callback!!.onResponse(false)
            }
        }

        /**
         * Reports show and isRegistered separately in IS_UPI_ACC_REG_SDK_RESULT_SENT but hands the
         * callback only their conjunction. Example: show true with isRegistered false gives false.
         */
        @JvmStatic
        fun sendUpiAccountRegisteredResult(
            show: Boolean,
            callback: ShowPhonePeCallback,
            isRegistered: Boolean
        ) {
            val params = mapOf(
                "show" to show.toString(),
                "isRegistered" to isRegistered.toString()
            )
            try {
                val reporter = SdkCore.getDataFactory().get(AnalyticsReporter::class.java)
                val event = reporter.createEvent("IS_UPI_ACC_REG_SDK_RESULT_SENT")
                for ((key, value) in params) {
                    event.put(key, value)
                }
                reporter.sendEvent(event)
            } catch (e: Exception) {
                Logger.instance.logError("EventDebug", "error in send event", e)
            }
            // Runs after the analytics attempt whether or not it succeeded, so the callback is
            // reached once per call even when event sending fails.
            callback.onResponse(show && isRegistered)
        }
    }
}
