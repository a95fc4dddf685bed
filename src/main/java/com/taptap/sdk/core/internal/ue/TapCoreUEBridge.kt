/*
 * Exposes TapTap SDK core operations to an Unreal Engine layer as static JVM methods, most of
 * which return a JSON status string such as {"success":true} or {"success":false,"message":"..."}.
 * init parses and validates the config, records the UE platform in the UA, sets RND and hands the
 * native init to the main thread. The init outcome reaches the engine only through
 * addInitCallback. The other calls run inside safeExecute, which turns thrown exceptions into
 * error JSON, and they share the UA state in PlatformXUA and the lazily created openlog.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.initializer.api.model.Language
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.extensions.jsonToStringMap
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager

import org.json.JSONException
import org.json.JSONObject

/**
 * UE Bridge 集合：TapTapSDK
 *
 */
object TapCoreUEBridge {

    private const val TAG = "TapCoreUEBridge"

    // UE 平台名称
    private const val PLATFORM_NAME = "TapSDK-UE"

    /**
     * Resolved on first use only. The cast throws if the lookup yields null or another type, and
     * that exception would surface inside sendOpenLog's safeExecute.
     */
    private val openLogService: OpenLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }
    /**
     * Nullable, so sendOpenLog skips reporting, yet still returns success, when no logger is
     * obtained.
     */
    private val openlog: ITapOpenlog? by lazy { openLogService.obtainOpenlog("TapSDKCore", "4.11.0") }

    // 回主线程执行
    private fun ensureMainThread(d: () -> Unit) {
        // On the main thread the block runs inline before returning; from any other thread it is
        // posted and runs after the caller has already returned.
        if (Looper.myLooper() == Looper.getMainLooper()) d() else Handler(Looper.getMainLooper()).post { d() }
    }

    // ---------- 响应封装（UE 习惯返回 JSON 字符串） ----------
    private fun createSuccessResponse(data: Any? = null): String {
        // data is spliced in raw via toString, so it must already be JSON text. For example, a
        // JSONObject {"a":1} gives {"success":true,"data":{"a":1}}, while a plain String would
        // come out unquoted.
        return if (data == null) {
            "{\"success\":true}"
        } else {
            "{\"success\":true,\"data\":" + data.toString() + "}"
        }
    }
    private fun createErrorResponse(message: String): String {
        // JSONObject.quote escapes quotes, backslashes and control characters, and adds the quotes.
        val safe = JSONObject.quote(message)
        // For example, the message He said "hi" becomes {"success":false,"message":"He said
        // \"hi\""}, so the result stays valid JSON.
        return "{\"success\":false,\"message\":$safe}"
    }

    /**
     * 初始化SDK
     *
     * Init TapTap SDK
     *
     */
    @JvmStatic
    fun init(activity: Activity, configJson: String): String {
        // This try covers parsing and setup only. When init is called off the main thread,
        // exceptions thrown later by the posted block are not caught here.
        try {
            if (activity.isDestroyed || activity.isFinishing) {
                return createErrorResponse("Activity is destroyed or finishing")
            }

            if (configJson.isBlank()) {
                return createErrorResponse("Config JSON is empty")
            }

            // 解析失败时返回 null
            val gameConfig: TapCoreUEConfig = (if (configJson.isEmpty()) {
                null
            } else {
                try {
                    // Decode failures are logged and mapped to null, so a malformed config yields
                    // "Failed to parse config JSON" rather than the JSONException branch below.
                    TapJson.json.decodeFromString<TapCoreUEConfig>(configJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                    null
                }
            }) ?: return createErrorResponse("Failed to parse config JSON")

            // validate returns an error message, or null when the config is acceptable; a message
            // is passed back unchanged.
            val err = gameConfig.validate()
            if (err != null) return createErrorResponse(err)

            // 补充平台信息
            PlatformXUA.addUA(PLATFORM_NAME, gameConfig.gameVersion ?: "unknown")

            // 设置 RND
            TapTapKit.setRND(gameConfig.isRND)
            TapLogger.logi(TAG, "TapTapKit.isRND set to: ${gameConfig.isRND}")

            // 构造可选项
            val tapTapEventOptions = gameConfig.toEventOptions()
            // Captured as a string before posting, so the posted block does not need the options
            // object itself.
            val eventOptions = tapTapEventOptions?.toString()
            ensureMainThread {
                // Option order is kept: event options first if present, then each otherOptions
                // entry in list order. Event options plus two extra entries give an array of three
                // strings.
                val options: Array<String> = buildList {
                    if (eventOptions != null) {
                        add(eventOptions)
                    }

                    gameConfig.otherOptions.forEach {
                        add(it.json)
                    }
                }.toTypedArray()
                // 调用 TapSDK 初始化
                TapTapSdk.init(activity, gameConfig.toNativeConfig(), *options)
                TapLogger.logi(TAG, "TapSDK initialized with options: ${options.contentToString()}")
            }
            // Success here means only that the config was accepted; the native init may not have
            // run yet, and its real result arrives through addInitCallback.
            return createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "init JSON error: ${e.message}", e)
            return createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "init error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 检查SDK是否已初始化
     *
     * Check if TapTap SDK initialized successfully
     *
     */
    @JvmStatic
    fun isInitialized(): Boolean {
        return TapTapKit.isInitialized()
    }

    /**
     * 注册生命周期回调
     *
     * Register TapTap SDK init callback
     *
     */
    @JvmStatic
    fun addInitCallback(callback: EngineBridgeCallback) {
        // Each call registers a new wrapper, so calling this twice delivers every init result
        // twice. The session is sent as a quoted string: session 42 gives
        // {"code":0,"message":null,"content":"42"}.
        TapTapSdk.addInitCallback(object : SessionAwareTapInitCallback {
            override fun onInitSuccess(session: Long) {
                callback.onResult("{\"code\":0,\"message\":null,\"content\":\"${session}\"}")
            }

            override fun onInitFail(code: Int, message: String, session: Long) {
                // quote escapes the native failure text and wraps it in quotes, so the payload
                // stays valid JSON.
                val quotedMessage = JSONObject.quote(message)
                callback.onResult("{\"code\":${code},\"message\":${quotedMessage},\"content\":\"${session}\"}")
            }
        })
    }

    @JvmStatic
    fun getDeviceId(): String {
        // Both a null ID and a thrown exception yield "", so the caller cannot tell these two
        // cases apart.
        return try {
            val deviceId: String = TapTapEvent.getDeviceId() ?: ""
            TapLogger.logi(TAG, "Device ID: $deviceId")
            deviceId
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
            ""
        }
    }

    /**
     * 设置用户 ID
     *
     * Set user ID with optional properties
     *
     * @param userId 用户 ID
     *
     * @param propertiesJson 可选的用户属性 JSON 字符串
     *
     * @return String 设置结果
     *
     */
    @JvmStatic
    fun setUserId(userId: String, propertiesJson: String?): String {
        return safeExecute("setUserId") {
            // Only the empty string is rejected; a whitespace-only ID passes, unlike the isBlank
            // check in logEvent.
            if (userId.isEmpty()) {
                return@safeExecute createErrorResponse("UserId is empty")
            }
            // Malformed properties become null instead of an error, so the user ID is still set,
            // just without properties.
            val properties: JSONObject? = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.setUserId(userId, properties)
            TapLogger.logi(TAG, "User ID set: $userId")
            createSuccessResponse()
        }
    }


    /**
     * 清除用户信息
     *
     * Clear user information
     *
     * @return String 清除结果
     *
     */
    @JvmStatic
    fun clearUser(): String {
        return safeExecute("clearUser") {
            TapTapEvent.clearUser()
            TapLogger.logi(TAG, "User cleared")
            createSuccessResponse()
        }
    }

    /**
     * 更新语言设置
     *
     * Update language preference
     *
     * @param language 语言代码
     *
     * @return String 更新结果
     *
     */
    @JvmStatic
    fun updateLanguage(language: Int): String {
        return safeExecute("updateLanguage") {
            // Any exception from mapping an unsupported code is turned into error JSON by
            // safeExecute.
            val lang = Language.from(language)
            TapLocalizeUtil.setPreferredLanguage(lang.language)
            TapLogger.logi(TAG, "Language updated to: ${lang.language}")
            createSuccessResponse()
        }
    }

    /**
     * 记录自定义事件
     *
     * Log custom event with properties
     *
     * @param eventName 事件名称
     *
     * @param propertiesJson 事件属性 JSON 字符串
     *
     * @return String 记录结果
     *
     */
    @JvmStatic
    fun logEvent(eventName: String, propertiesJson: String?): String {
        return safeExecute("logEvent") {
            // Blank names such as "  " are rejected before anything is logged.
            if (eventName.isBlank()) {
                return@safeExecute createErrorResponse("Event name is empty")
            }

            val properties = propertiesJson?.let { safeToJson(it) }
            TapTapEvent.logEvent(eventName, properties)
            TapLogger.logi(TAG, "Event logged: $eventName")
            createSuccessResponse()
        }
    }


    /**
     * 记录统计日志
     *
     * Log business statistics
     *
     * @param project 项目名称
     *
     * @param version 版本号
     *
     * @param action 操作类型
     *
     * @param propertiesJson 属性 JSON 字符串
     *
     * @return String 记录结果
     *
     */
    @JvmStatic
    fun sendOpenLog(project: String, version: String, action: String, propertiesJson: String?): String {
        return safeExecute("sendOpenLog") {
            TapLogger.logi(
                TAG, "sendOpenLog: " + "project: $project, version: $version, " +
                    "action: $action, properties: $propertiesJson"
            )

            if (action.isBlank()) {
                TapLogger.loge(TAG, "sendOpenLog: action is null or blank")
                return@safeExecute createErrorResponse("Action is empty")
            }

            // A null properties string gives an empty map; any exception thrown while converting
            // is reported by safeExecute.
            val propertiesMap: Map<String, String> = propertiesJson
                ?.jsonToStringMap()
                ?: emptyMap()

            // version is only written to the log above; reportBusinessLog receives just project,
            // action and the map.
            openlog?.reportBusinessLog(project, action, propertiesMap)
            TapLogger.logi(TAG, "SendOpenLog reported successfully")
            createSuccessResponse()
        }
    }

    /**
     * 记录购买事件
     *
     * Log purchase event
     *
     * @param purchaseDataJson 购买数据 JSON 字符串
     *
     * @return String 记录结果
     *
     */
    @JvmStatic
    fun logPurchaseEvent(purchaseDataJson: String): String {
        return safeExecute("logPurchaseEvent") {
            if (purchaseDataJson.isBlank()) {
                return@safeExecute createErrorResponse("Order JSON is empty")
            }

            // Malformed text throws JSONException here, which safeExecute reports with the "JSON
            // parse error:" prefix.
            var json = JSONObject(purchaseDataJson)
            val orderId = json.optString("orderId")
            // Absent string fields become "", amount becomes 0, and properties become null.
            val tapEvent = TapTapPurchasedEvent(
                orderId,
                json.optString("productName"),
                json.optLong("amount", 0L),
                json.optString("currencyType"),
                json.optString("paymentMethod"),
                json.optJSONObject("properties")
            )
            TapTapEvent.logPurchasedEvent(tapEvent)
            TapLogger.logi(TAG, "Purchase event logged: $orderId")
            createSuccessResponse()
        }
    }

    /**
     * 设置平台和版本 UA
     *
     * Set platform and version UA
     *
     * @param k 平台
     *
     * @param v 版本
     *
     * @return String 设置结果
     *
     */
    @JvmStatic
    fun setPlatformAndVersion(k: String?, v: String?): String {
        return safeExecute("setPlatformAndVersion") {
            TapLogger.logi(TAG, "setPlatformAndVersion: $k, $v")

            // Invalid arguments are only logged as a warning, and the call still reports success.
            // For example, k="UE" with v=" " changes no UA.
            if (k.isNullOrEmpty() || v.isNullOrEmpty() || k.isBlank() || v.isBlank()) {
                TapLogger.logw(TAG, "setPlatformAndVersion arg error , K: $k, V: $v")
            } else {
                PlatformXUA.addUA(k, v)
            }
            createSuccessResponse()
        }
    }

    /**
     * 设置 SDK UA
     *
     * Set SDK UA
     *
     * @param value SDK Artifact
     *
     * @return String 设置结果
     *
     */
    @JvmStatic
    fun setSDKArtifact(value: String?): String {
        return safeExecute("setSDKArtifact") {
            TapLogger.logi(TAG, "setSDKArtifact: $value")
            // As in setPlatformAndVersion, a null or blank value is only warned about, and success
            // is still returned.
            if (value.isNullOrEmpty() || value.isBlank()) {
                TapLogger.logw(TAG, "setSDKArtifact value is null or blank , Value: $value")
            } else {
                PlatformXUA.setSDKArtifact(value)
            }
            createSuccessResponse()
        }
    }

    /**
     * 安全执行函数
     *
     * Safe execution wrapper
     *
     */
    private inline fun safeExecute(operation: String, action: () -> String): String {
        // The lambda may end early with return@safeExecute to hand back its own error JSON. The
        // catch order matters because JSONException is a subclass of Exception, and catching it
        // first keeps its distinct message prefix.
        return try {
            action()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$operation JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$operation error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * 安全转换
     *
     * Safe conversion
     *
     */
    private fun safeToJson(data: String): JSONObject? {
        // Only JSONException is caught, and it maps to null so callers simply drop the properties;
        // any other exception propagates to the caller's safeExecute.
        return try {
            JSONObject(data)
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "safeToJson error = $e")
            null
        }
    }
}
