/*
 * Exposes the TapTapCompliance API to a game engine through static methods that take and return
 * JSON text. Each method parses its arguments from a JSON string, calls TapTapCompliance or
 * TapComplianceInternal, and returns an envelope built by the create*Response helpers, with
 * success true or false. Exceptions are caught and turned into an error envelope instead of being
 * thrown to the caller. checkPaymentLimit and submitPayment answer at once with an async envelope
 * and deliver the real outcome later through EngineBridgeCallback.onResult. The compliance
 * listener is kept in registeredCallback so that unregisterComplianceCallback can remove that same
 * instance, and compliance events are forwarded to TapComplianceUERouter.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity

import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

import kotlinx.serialization.json.JsonElement

import org.json.JSONObject

object TapComplianceUEBridge {

    private const val TAG = "TapComplianceUEBridge"

    /**
     * Holds the listener created by registerComplianceCallback so unregisterComplianceCallback can
     * pass the same instance back. It is null when none is registered or after it is removed, and
     * a second register call replaces the stored reference.
     */
    private var registeredCallback: TapTapComplianceCallback? = null

    /**
     * Expects amount as a JSON object, so {"amount":600} gives 600. A missing or non-numeric key
     * gives 0, while text that is not a JSON object throws and returns an error envelope. The
     * return value only says the request was queued, and the result arrives later through
     * callback.
     */
    @JvmStatic
    fun checkPaymentLimit(
        activity: Activity,
        amount: String,
        callback: EngineBridgeCallback,
    ): String {
        return try {
            // Rejects an activity that is going away before any work is queued, returning an error
            // envelope synchronously.
            if (activity.isDestroyed || activity.isFinishing) {
                return createErrorResponse("Activity is destroyed or finishing")
            }

            val amountInt = JSONObject(amount).optInt("amount", 0)
            TapLogger.logi(TAG, "checkPaymentLimit: amount=$amountInt")

            // The SDK call is posted through runOnMain, so it may run after this method has
            // already returned the async envelope.
            runOnMain {
                TapTapCompliance.checkPaymentLimit(
                    activity,
                    amountInt,
                    object : TapTapCallback<CheckPaymentResult> {
                        override fun onSuccess(result: CheckPaymentResult) {
                            TapLogger.logi(TAG, "checkPaymentLimit success: status=${result.status}, title=${result.title}")

                            // 转换对象为JSON字符串
                            val json = JSONObject().apply {
                                // status is sent as 1 or 0 rather than a boolean, so a true result
                                // gives
                                // {"success":true,"data":{"status":1,"title":...,"description":...}}.
                                put("status", if (result.status) 1 else 0)
                                put("title", result.title)
                                put("description", result.description)
                            }.toString()

                            callback.onResult(createSuccessResponse(json))
                        }

                        override fun onFail(exception: TapTapException) {
                            TapLogger.loge(TAG, "checkPaymentLimit failed: ${exception.message}", exception)
                            // Failures reach the engine through the same callback, with a fallback
                            // message when the exception has none.
                            callback.onResult(createErrorResponse(exception.message ?: "checkPaymentLimit failed"))
                        }
                    }
                )
            }

            // Returned immediately, before the main-thread block has run.
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "checkPaymentLimit error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Marks a call whose outcome will come later through an EngineBridgeCallback.
     */
    private fun createAsyncResponse(): String {
        return """{"success":true,"async":true}"""
    }

    private fun createErrorResponse(message: String): String {
        // JSONObject.quote escapes the message so the text stays inside the JSON string value.
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }

    /**
     * data is spliced in without quoting, so it must already be JSON text; every caller here
     * passes JSONObject.toString() output.
     */
    private fun createSuccessResponse(data: String): String {
        return """{"success":true,"data":$data}"""
    }

    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }

    @JvmStatic
    fun exit(): String {
        return try {
            TapLogger.logi(TAG, "exit: exiting compliance")
            // Runs synchronously on the calling thread; success means only that no exception was
            // thrown.
            TapTapCompliance.exit()
            TapLogger.logi(TAG, "exit: success")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "exit error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun getAgeRange(): String {
        return try {
            // The value is returned inside data, as {"success":true,"data":{"ageRange":...}}.
            val ageRange = TapTapCompliance.getAgeRange()
            TapLogger.logi(TAG, "getAgeRange: $ageRange")
            createSuccessResponse(JSONObject().put("ageRange", ageRange).toString())
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getAgeRange error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun getCurrentAccessToken(): String {
        return try {
            val token = TapTapCompliance.getCurrentAccessToken()
            // Only the first 10 characters of the token are logged; take returns the whole string
            // when it is shorter.
            TapLogger.logi(TAG, "getCurrentAccessToken: ${token.take(10)}...")
            createSuccessResponse(JSONObject().put("token", token).toString())
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getCurrentAccessToken error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun getUserRemainTime(): String {
        return try {
            // The SDK getter is getRemainingTime, while the JSON key sent back is remainTime.
            val remainTime = TapTapCompliance.getRemainingTime()
            TapLogger.logi(TAG, "getUserRemainTime: $remainTime")
            createSuccessResponse(JSONObject().put("remainTime", remainTime).toString())
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getUserRemainTime error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun registerComplianceCallback(): String {
        try {
            TapLogger.logi(TAG, "registerComplianceCallback: registering native compliance callback")

            val callback = object : TapTapComplianceCallback {
                // Runs for each compliance event. The extra map is turned into a JSON object
                // string, and a null map becomes an empty string, so the router receives non-null
                // text.
                override fun onComplianceResult(eventCode: Int, extra: Map<String, Any>?) {
                    TapLogger.logi(TAG, "onComplianceResult: code=$eventCode, extra=$extra")
                    var extraJson = extra?.let { it ->
                        JSONObject().apply {
                            it.entries.forEach { kv ->
                                put(kv.key, kv.value)
                            }
                        }.toString()
                    }.orEmpty()
                    TapComplianceUERouter.nativeOnComplianceEvent(
                        eventCode,
                        extraJson
                    )
                }
            }

            // Stored before registering so unregisterComplianceCallback can find this instance; if
            // registration throws, the reference stays set.
            registeredCallback = callback
            TapTapCompliance.registerComplianceCallback(callback)
            TapLogger.logi(TAG, "registerComplianceCallback: native compliance callback registered")
            return createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "registerComplianceCallback error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    private inline fun safeExecute(
       message: String,
        crossinline block: () -> String
    ): String {
        return try {
             block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$message error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun setShowSwitchAccount(show: String): String {
        return try {
            // Reads showSwitchAccount from the JSON argument, defaulting to false when the key is
            // absent; the local name shadows the parameter.
            val show = JSONObject(show).optBoolean("showSwitchAccount", false)
            TapLogger.logi(TAG, "setShowSwitchAccount: $show")
            TapTapCompliance.setShowSwitchAccount(show)
            TapLogger.logi(TAG, "setShowSwitchAccount: success")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "setShowSwitchAccount error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun setUseAgeRange(show: String): String {
        return try {
            // Defaults to true when useAgeRange is absent, unlike setShowSwitchAccount, and goes
            // through TapComplianceInternal rather than TapTapCompliance.
            val use = JSONObject(show).optBoolean("useAgeRange", true)
            TapLogger.logi(TAG, "setUseAgeRange: $use")
            TapComplianceInternal.setUseAgeRange(use)
            TapLogger.logi(TAG, "setUseAgeRange: success")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "setUseAgeRange error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Expects userId as {"userId":"..."}; a missing key gives an empty string, which the blank
     * check below rejects before anything is queued.
     */
    @JvmStatic
    fun startup(activity: Activity, userId: String): String {
        return try {
            if (activity.isDestroyed || activity.isFinishing) {
                return createErrorResponse("Activity is destroyed or finishing")
            }

            val userId = JSONObject(userId).optString("userId", "")
            TapLogger.logi(TAG, "startup: userId=$userId")

            if (userId.isBlank()) {
                return createErrorResponse("userId is required")
            }

            // startup is posted to the main thread, so the success envelope reports only that the
            // flow was queued, not that it finished.
            runOnMain {
                TapTapCompliance.startup(activity, userId)
            }

            TapLogger.logi(TAG, "startup: compliance flow started")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "startup error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Parses amount the same way as checkPaymentLimit, but calls the SDK directly on the calling
     * thread with no activity check. The JsonElement result is dropped, and only success or
     * failure is reported through callback.
     */
    @JvmStatic
    fun submitPayment(amount: String, callback: EngineBridgeCallback): String {
        return try {
            val amountInt = JSONObject(amount).optInt("amount", 0)
            TapLogger.logi(TAG, "submitPayment: amount=$amountInt")

            TapTapCompliance.submitPayment(
                amountInt,
                object : TapTapCallback<JsonElement> {
                    override fun onSuccess(result: JsonElement) {
                        TapLogger.logi(TAG, "submitPayment success")
                        callback.onResult(createSuccessResponse())
                    }

                    override fun onFail(exception: TapTapException) {
                        TapLogger.loge(TAG, "submitPayment failed: ${exception.message}", exception)
                        callback.onResult(createErrorResponse(exception.message ?: "submitPayment failed"))
                    }
                }
            )

            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "submitPayment error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun unregisterComplianceCallback(): String {
        return try {
            // Copied to a local so the null check and the unregister call use the same reference.
            // With nothing registered, the call still returns a success envelope.
            val callback = registeredCallback
            if (callback != null) {
                TapTapCompliance.unregisterComplianceCallback(callback)
                registeredCallback = null
                TapLogger.logi(TAG, "unregisterComplianceCallback: callback unregistered")
            } else {
                TapLogger.logi(TAG, "unregisterComplianceCallback: no callback registered, skipping")
            }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "unregisterComplianceCallback error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }
}
