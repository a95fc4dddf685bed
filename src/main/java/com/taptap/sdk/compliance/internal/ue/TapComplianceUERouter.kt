/*
 * Routes a JSON request from the engine layer to TapComplianceUEBridge and returns the bridge's
 * string result unchanged. The request is decoded into RouteRequest, and its method name is looked
 * up in RouteMethod. The matched entry's flags then decide whether an activity, non-empty params
 * or a callback must be present before the when-dispatch runs. Each failure path returns a
 * {"success":false,...} JSON string instead of throwing, including parse errors and exceptions
 * thrown by the bridge.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * Compliance UE JSON method router
 *
 * Simple router that dispatches JSON method calls to TapComplianceUEBridge.
 */
internal object TapComplianceUERouter {

    /**
     * Shared tag for every log line this router writes.
     */
    private const val TAG = "TapComplianceUERouter"

    /**
     * Supported methods enum
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /**
         * All flags default to false, so the route checks never reject this entry, whatever
         * activity, params or callback is passed.
         */
        REGISTER_COMPLIANCE_CALLBACK("registerComplianceCallback"),
        UNREGISTER_COMPLIANCE_CALLBACK("unregisterComplianceCallback"),
        SET_SHOW_SWITCH_ACCOUNT("setShowSwitchAccount", requiresParams = true),
        SET_USE_AGE_RANGE("setUseAgeRange", requiresParams = true),
        /**
         * STARTUP is not async, so it goes through without a callback but is rejected without an
         * activity or non-empty params.
         */
        STARTUP("startup", requiresActivity = true, requiresParams = true),
        EXIT("exit"),
        /**
         * Async entries are rejected before dispatch when the callback is null, so the bridge
         * always receives one for them.
         */
        CHECK_PAYMENT_LIMIT("checkPaymentLimit", requiresActivity = true, requiresParams = true, isAsync = true),
        SUBMIT_PAYMENT("submitPayment", requiresParams = true, isAsync = true),
        GET_AGE_RANGE("getAgeRange"),
        GET_USER_REMAIN_TIME("getUserRemainTime"),
        GET_CURRENT_ACCESS_TOKEN("getCurrentAccessToken");

        companion object {
            fun fromString(methodName: String): RouteMethod? {
                // Matching is exact and case-sensitive, so "Startup" returns null, which route
                // turns into an "Unknown method" error.
                return entries.find { it.methodName == methodName }
            }
        }
    }

    /**
     * Route request data class
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * Route a method call
     *
     * @param activity Activity for context operations (can be null for simple operations)
     * @param requestJson Request JSON string
     * @param callback Callback for async operations (can be null for sync operations)
     * @return Return value as JSON string
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?
    ): String {
        /**
         * The early returns inside this try leave route directly. The catch only handles
         * exceptions thrown during decoding setup, validation or the bridge calls.
         */
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapComplianceUERouter.route START")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            // Only the callback's class name is logged, or "null" when no callback was passed.
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName}")

            // Parse request
            val request: RouteRequest? = if (requestJson.isNotEmpty()) {
                // Malformed JSON, or JSON without a "method" field, makes the decoder throw. That
                // is caught and turned into null, so it gives the same error as an empty
                // requestJson.
                try {
                    TapJson.json.decodeFromString<RouteRequest>(requestJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
            if (request == null) {
                return createErrorResponse("Failed to parse route request")
            }
            
            val method = request.method
            val params = request.params

            // Params are cut to their first 200 characters for the log only. The full string is
            // still dispatched.
            TapLogger.logi(
                TAG,
                "Method: $method, Params: ${params?.take(200)}"
            )

            // Find the method
            val routeMethod = RouteMethod.fromString(method)
            if (routeMethod == null) {
                return createErrorResponse("Unknown method: $method")
            }

            // Validate required params
            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${routeMethod.methodName}")
            }
            // An empty string counts as missing, so {"method":"setUseAgeRange","params":""} is
            // rejected here.
            if (routeMethod.requiresParams && (params == null || params.isEmpty())) {
                return createErrorResponse("Params is required for ${routeMethod.methodName}")
            }
            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // Dispatch to bridge
            val result = when (routeMethod) {
                RouteMethod.REGISTER_COMPLIANCE_CALLBACK ->
                    TapComplianceUEBridge.registerComplianceCallback()

                RouteMethod.UNREGISTER_COMPLIANCE_CALLBACK ->
                    TapComplianceUEBridge.unregisterComplianceCallback()

                RouteMethod.SET_SHOW_SWITCH_ACCOUNT ->
                    TapComplianceUEBridge.setShowSwitchAccount(params!!)

                RouteMethod.SET_USE_AGE_RANGE ->
                    TapComplianceUEBridge.setUseAgeRange(params!!)

                RouteMethod.STARTUP ->
                    TapComplianceUEBridge.startup(activity!!, params!!)

                RouteMethod.EXIT ->
                    TapComplianceUEBridge.exit()

                RouteMethod.CHECK_PAYMENT_LIMIT ->
                    TapComplianceUEBridge.checkPaymentLimit(activity!!, params!!, callback!!)

                RouteMethod.SUBMIT_PAYMENT ->
                    TapComplianceUEBridge.submitPayment(params!!, callback!!)

                RouteMethod.GET_AGE_RANGE ->
                    TapComplianceUEBridge.getAgeRange()

                RouteMethod.GET_USER_REMAIN_TIME ->
                    TapComplianceUEBridge.getUserRemainTime()

                RouteMethod.GET_CURRENT_ACCESS_TOKEN ->
                    TapComplianceUEBridge.getCurrentAccessToken()
            }
            
            // The access token result is not written to the log
            val loggedResult = if (routeMethod == RouteMethod.GET_CURRENT_ACCESS_TOKEN) "<redacted>" else result
            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}, result: $loggedResult")
            TapLogger.logi(TAG, "========================================")
            // The bridge's string is returned as the route result without wrapping it in a success
            // envelope.
            result
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            // If the exception has no message, the text reads "Route error: null".
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * Create error response
     */
    private fun createErrorResponse(message: String): String {
        // JSONObject.quote escapes the message, so quotes, backslashes or newlines in it cannot
        // break the JSON.
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }

    /**
     * Builds a fixed success envelope that has no message field, mirroring the error shape.
     */
    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }

    /**
     * Native callback for compliance events
     *
     * @param eventType Event type
     * @param data JSON data string
     */
    @JvmStatic
    external fun nativeOnComplianceEvent(eventType: Int, data: String)
}
