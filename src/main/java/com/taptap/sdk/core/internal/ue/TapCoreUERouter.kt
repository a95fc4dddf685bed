/*
 * Routes calls from the engine layer, each sent as one JSON string, to the core and event bridge
 * objects, and returns a JSON string for every outcome. A request is decoded into RouteRequest and
 * matched to a RouteMethod entry by exact name. The entry's flags are then checked against the
 * given activity, params and callback before the matching branch runs. Parse failures, unknown
 * names, failed flag checks and any exception thrown while dispatching all become
 * {"success":false,"message":...} instead of escaping to the caller. The router keeps no state of
 * its own beyond its log tag.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.util.Log
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * TapTap Core UE 路由处理器
 *
 * 职责：统一路由 UE 层的所有调用请求到相应的 Bridge
 *
 * 核心功能：
 * 1. 解析 JSON 请求
 * 2. 根据 method 字段路由到指定方法
 * 3. 处理同步/异步回调
 * 4. 统一错误处理和日志记录
 */
object TapCoreUERouter {
    /**
     * Shared by the Android Log calls and the TapLogger calls, so both log streams can be filtered
     * by the same tag.
     */
    private const val TAG = "TapCoreUERouter"

    /**
     * 路由请求到相应的处理方法
     *
     * @param activity Android Activity上下文
     * @param jsonRequest JSON格式的请求: {"method": "init", "params": "..."}
     * @param callback 异步回调（可选）
     * @return JSON 格式的响应
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        jsonRequest: String,
        callback: EngineBridgeCallback?
    ): String {
        // The whole body sits inside this try, so a malformed params object or an exception from a
        // bridge still returns an error string rather than throwing across the engine boundary.
        return try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "Routing request: $jsonRequest")
            TapLogger.logi(TAG, "Routing request: $jsonRequest")

            // 解析请求
            val request = jsonRequest.takeIf { it.isNotEmpty() }?.run {
                try {
                    TapJson.json.decodeFromString<RouteRequest>(this)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } ?: return createErrorResponse("Failed to parse route request")

            val methodName = request.method
            // params is a string, not a nested object, so branches that need fields parse it a
            // second time with JSONObject.
            val paramsJson = request.params

            // Only the first 100 characters of params are logged, which keeps large payloads out
            // of the log line.
            Log.i(TAG, "Method: $methodName, Params: ${paramsJson?.take(100)}")

            // 查找路由方法
            val routeMethod = RouteMethod.fromString(methodName)
                ?: return createErrorResponse("Unknown method: $methodName")

            // 检查 Activity 是否必需
            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${routeMethod.methodName} method")
            }

            // 检查参数是否必需
            if (routeMethod.requiresParams && (paramsJson == null || paramsJson.isEmpty())) {
                return createErrorResponse("Params is required for ${routeMethod.methodName} method")
            }

            // 检查异步方法是否需要回调
            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // 路由执行
            val result = when (routeMethod) {
                RouteMethod.INIT -> {
                    // The non-null assertions are covered by the checks above, because INIT
                    // requires both an activity and params.
                    TapCoreUEBridge.init(activity!!, paramsJson!!)
                }
                RouteMethod.ADD_INIT_CALLBACK -> {
                    // The isAsync check above already rejects a null callback for this method, but
                    // that check depends on routeMethod. This local check is what lets the
                    // compiler treat callback as non-null.
                    if (callback == null) return createErrorResponse("Callback is required for addInitCallback")
                    TapCoreUEBridge.addInitCallback(callback)
                    // Only the acceptance of the callback is reported here; the callback itself
                    // receives the later outcome.
                    createAsyncResponse()
                }
                RouteMethod.IS_INITIALIZED -> {
                    // The Boolean becomes the text "true" or "false", for example
                    // {"success":true,"data":"true"}.
                    val result = TapCoreUEBridge.isInitialized().toString()
                    createSuccessResponse(result)
                }
                RouteMethod.UPDATE_LANGUAGE -> {
                    // params must be a plain integer string: "2" passes 2 to the bridge, while
                    // "en" or "2.0" return an "Invalid language code" error.
                    val language = paramsJson!!.toIntOrNull()
                    if (language != null) {
                        TapCoreUEBridge.updateLanguage(language)
                    } else {
                        return createErrorResponse("Invalid language code: $paramsJson")
                    }
                }
                RouteMethod.SET_PLATFORM_AND_VERSION -> {
                    // Invalid JSON makes this constructor throw, which the outer catch turns into
                    // a "Route error: ..." response. A missing key becomes an empty string through
                    // optString's default.
                    val paramsObj = JSONObject(paramsJson!!)
                    TapCoreUEBridge.setPlatformAndVersion(
                        paramsObj.optString("platform", ""),
                        paramsObj.optString("version", "")
                    )
                }
                RouteMethod.SET_SDK_ARTIFACT -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    TapCoreUEBridge.setSDKArtifact(
                        paramsObj.optString("artifact", "")
                    )
                }
                RouteMethod.SEND_OPEN_LOG -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    TapCoreUEBridge.sendOpenLog(
                        paramsObj.optString("project", ""),
                        paramsObj.optString("version", ""),
                        paramsObj.optString("action", ""),
                        paramsObj.optString("properties", "")
                    )
                }
                RouteMethod.SET_USER_ID -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    // An absent or empty "properties" field is passed on as null, not as an empty
                    // string.
                    val properties = paramsObj.optString("properties", "")
                    TapCoreUEBridge.setUserId(
                        paramsObj.optString("userId", ""),
                        properties.takeUnless { it.isEmpty() }
                    )
                }
                RouteMethod.CLEAR_USER -> {
                    TapCoreUEBridge.clearUser()
                }
                RouteMethod.GET_DEVICE_ID -> {
                    val result = TapCoreUEBridge.getDeviceId()
                    createSuccessResponse(result)
                }
                RouteMethod.LOG_EVENT -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    val properties = paramsObj.optString("properties", "")
                    TapCoreUEBridge.logEvent(
                        paramsObj.optString("eventName", ""),
                        properties.takeUnless { it.isEmpty() }
                    )
                }

                // ===== Events 事件系统方法 =====
                RouteMethod.LOG_PURCHASE_EVENT -> {
                    // These event branches pass params through unparsed. requiresParams has
                    // already rejected null or empty input for every one of them except the
                    // parameterless methods further down.
                    TapEventUEBridge.logPurchasedEvent(paramsJson)
                }
                RouteMethod.DEVICE_INITIALIZE -> {
                    TapEventUEBridge.deviceInitialize(paramsJson)
                }
                RouteMethod.DEVICE_UPDATE -> {
                    TapEventUEBridge.deviceUpdate(paramsJson)
                }
                RouteMethod.DEVICE_ADD -> {
                    TapEventUEBridge.deviceAdd(paramsJson)
                }
                RouteMethod.USER_INITIALIZE -> {
                    TapEventUEBridge.userInitialize(paramsJson)
                }
                RouteMethod.USER_UPDATE -> {
                    TapEventUEBridge.userUpdate(paramsJson)
                }
                RouteMethod.USER_ADD -> {
                    TapEventUEBridge.userAdd(paramsJson)
                }
                RouteMethod.ADD_COMMON_PROPERTY -> {
                    // optString without a default also returns an empty string when the key is
                    // absent.
                    val paramsObj = JSONObject(paramsJson!!)
                    TapEventUEBridge.addCommonProperty(
                        paramsObj.optString("key"),
                        paramsObj.optString("value")
                    )
                }
                RouteMethod.ADD_COMMON_PROPERTIES -> {
                    TapEventUEBridge.addCommonProperties(paramsJson)
                }
                RouteMethod.CLEAR_COMMON_PROPERTY -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    TapEventUEBridge.clearCommonProperty(paramsObj.optString("key"))
                }
                RouteMethod.CLEAR_COMMON_PROPERTIES -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    // "keys" is read as a single string and passed through as-is; any splitting
                    // into separate keys is left to the bridge.
                    TapEventUEBridge.clearCommonProperties(paramsObj.optString("keys"))
                }
                RouteMethod.CLEAR_ALL_COMMON_PROPERTIES -> {
                    TapEventUEBridge.clearAllCommonProperties()
                }
                RouteMethod.SET_OAID -> {
                    val paramsObj = JSONObject(paramsJson!!)
                    TapEventUEBridge.setOAID(paramsObj.optString("oaid"))
                }
                RouteMethod.LOG_DEVICE_LOGIN -> {
                    TapEventUEBridge.logDeviceLoginEvent()
                }
                RouteMethod.REGISTER_DYNAMIC_PROPERTIES -> {
                    TapEventUEBridge.registerDynamicProperties()
                }
            }

            // The result is written only to the Android log; TapLogger records just the method
            // name.
            Log.i(TAG, "Route success: ${routeMethod.methodName}, result: $result")
            Log.i(TAG, "========================================")
            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}")
            result
        } catch (e: Exception) {
            // The outer catch handles Exception subclasses only, so an Error still propagates to
            // the caller.
            Log.i(TAG, "Route error: ${e.message}")
            Log.i(TAG, "========================================")
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * 枚举：所有可路由的方法
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /**
         * The booleans are positional in the order requiresActivity, requiresParams, isAsync. INIT
         * is the only entry that needs an activity, and ADD_INIT_CALLBACK is the only asynchronous
         * one.
         */
        INIT("init", true, true, false),
        ADD_INIT_CALLBACK("addInitCallback", false, false, true),
        IS_INITIALIZED("isInitialized", false, false, false),
        UPDATE_LANGUAGE("updateLanguage", false, true, false),
        SET_PLATFORM_AND_VERSION("setPlatformAndVersion", false, true, false),
        SET_SDK_ARTIFACT("setSDKArtifact", false, true, false),
        SEND_OPEN_LOG("sendOpenLog", false, true, false),
        SET_USER_ID("setUserId", false, true, false),
        CLEAR_USER("clearUser", false, false, false),
        GET_DEVICE_ID("getDeviceId", false, false, false),
        LOG_EVENT("logEvent", false, true, false),

        // ===== Events 事件系统方法 =====
        LOG_PURCHASE_EVENT("logPurchaseEvent", false, true, false),
        DEVICE_INITIALIZE("deviceInitialize", false, true, false),
        DEVICE_UPDATE("deviceUpdate", false, true, false),
        DEVICE_ADD("deviceAdd", false, true, false),
        USER_INITIALIZE("userInitialize", false, true, false),
        USER_UPDATE("userUpdate", false, true, false),
        USER_ADD("userAdd", false, true, false),
        ADD_COMMON_PROPERTY("addCommonProperty", false, true, false),
        ADD_COMMON_PROPERTIES("addCommonProperties", false, true, false),
        CLEAR_COMMON_PROPERTY("clearCommonProperty", false, true, false),
        CLEAR_COMMON_PROPERTIES("clearCommonProperties", false, true, false),
        /**
         * Entries with requiresParams false accept a request whose params is null or empty.
         */
        CLEAR_ALL_COMMON_PROPERTIES("clearAllCommonProperties", false, false, false),
        SET_OAID("setOAID", false, true, false),
        LOG_DEVICE_LOGIN("logDeviceLogin", false, false, false),
        REGISTER_DYNAMIC_PROPERTIES("registerDynamicProperties", false, false, false);

        companion object {
            fun fromString(methodName: String): RouteMethod? {
                // This is a linear search over all entries that returns null when no name matches;
                // route turns that null into an "Unknown method" error.
                return values().find { it.methodName == methodName }
            }

            /**
             * Names are returned in declaration order, matching the enum entries above.
             */
            fun getAllMethodNames(): List<String> {
                return values().map { it.methodName }
            }
        }
    }

    /**
     * 路由请求 DTO（用于 kotlinx 序列化）
     */
    @Serializable
    data class RouteRequest(
        @SerialName("method")
        val method: String,
        @SerialName("params")
        val params: String?
    )

    /**
     * 创建成功响应
     */
    private fun createSuccessResponse(data: String): String {
        /**
         * The data is placed inside a JSON string value, so a device id "abc" yields
         * {"success":true,"data":"abc"}.
         */
        return """{"success":true,"data":"$data"}"""
    }

    /**
     * 创建成功响应（无数据）
     */
    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }

    /**
     * 创建错误响应
     */
    private fun createErrorResponse(errorMessage: String): String {
        // JSONObject.quote escapes quotes, backslashes and control characters, and adds the quotes.
        val escapedMessage = JSONObject.quote(errorMessage)
        // For example, "Unknown method: foo" yields {"success":false,"message":"Unknown method:
        // foo"}.
        return """{"success":false,"message":$escapedMessage}"""
    }

    /**
     * 创建异步响应（表示调用已接收并在异步执行）
     */
    private fun createAsyncResponse(): String {
        // Returned right after the callback has been handed to the bridge, so the caller gets a
        // reply at once and the callback receives the later result.
        return """{"success":true,"async":true}"""
    }
}
