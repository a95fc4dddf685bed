/*
 * Dispatches engine calls, each described by a JSON string, to TapLoginUEBridge and hands a JSON
 * string back to the caller. route decodes the string into RouteRequest and maps its method name
 * to a RouteMethod entry. It then checks that entry's flags against the given activity, params and
 * callback, and returns the matching bridge call's string unchanged. Each failure the code
 * detects, plus any Exception thrown along the way, is turned into a
 * {"success":false,"message":...} string rather than propagated. The object keeps no mutable state
 * between calls.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * UE 路由器
 * 解析 routeJson 并路由到对应的内部方法
 */
object TapLoginUERouter {
    private const val TAG = "TapLoginUERouter"
    
    // 方法名枚举
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /**
         * Only this entry sets all three flags, so route needs a non-null activity, non-empty
         * params and a callback before calling the bridge; the other two entries need nothing.
         */
        LOGIN_WITH_SCOPES("loginWithScopes", requiresActivity = true, requiresParams = true, isAsync = true),
        LOGOUT("logout"),
        GET_CURRENT_ACCOUNT("getCurrentAccount");
        
        companion object {
            fun fromString(methodName: String): RouteMethod? {
                // The match is exact and case-sensitive, so "Logout" returns null and route
                // answers "Unknown method: Logout".
                return values().find { it.methodName == methodName }
            }
        }
    }
    
    // 请求 JSON 结构
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )
    
    /**
     * 路由 UE 调用
     * @param activity Activity 实例
     * @param routeJson 路由 JSON 字符串：{ "method": "...", "params": "..." }
     * @param callback 异步回调（用于 loginWithScopes）
     * @return 返回 JSON 字符串
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        routeJson: String,
        callback: EngineBridgeCallback?
    ): String {
        try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapLoginUERouter.route START")
            TapLogger.logi(TAG, "Activity: ${activity?.javaClass?.simpleName ?: "null"}")
            TapLogger.logi(TAG, "RequestJson: $routeJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")
            
            // 1. 解析请求 JSON（空字符串或解析失败时为 null）
            TapLogger.logi(TAG, "Parsing route request...")
            // An empty string skips decoding; it and a decode exception (for example a missing
            // "method" field) both yield null, handled by the single check below.
            val request: RouteRequest? = if (routeJson.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<RouteRequest>(routeJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
            if (request == null) {
                val errorResult = createErrorResponse("Failed to parse route request")
                TapLogger.loge(TAG, "Failed to parse route request")
                return errorResult
            }
            
            val methodStr = request.method
            val params = request.params
            
            // 2. 查找方法枚举
            val method = RouteMethod.fromString(methodStr)
                ?: run {
                    val errorResult = createErrorResponse("Unknown method: $methodStr")
                    return errorResult
                }
            
            // 3. 验证参数
            if (method.requiresActivity && activity == null) {
                val errorResult = createErrorResponse("Activity is required for ${method.methodName} method")
                return errorResult
            }
            
            // isNullOrEmpty treats a missing params field and "" the same way.
            if (method.requiresParams && params.isNullOrEmpty()) {
                val errorResult = createErrorResponse("Params is required for ${method.methodName} method")
                return errorResult
            }
            
            if (method.isAsync && callback == null) {
                val errorResult = createErrorResponse("Callback is required for async method: ${method.methodName}")
                return errorResult
            }
            
            // 4. 路由到对应方法
            val result = when (method) {
                RouteMethod.LOGIN_WITH_SCOPES -> {
                    // These !! operators hold only because LOGIN_WITH_SCOPES sets
                    // requiresActivity, requiresParams and isAsync; clearing one flag lets null
                    // reach here, and the resulting NullPointerException becomes a "Route error"
                    // response.
                    TapLoginUEBridge.loginWithScopes(activity!!, params!!, callback!!)
                }
                RouteMethod.LOGOUT -> {
                    TapLoginUEBridge.logout()
                }
                RouteMethod.GET_CURRENT_ACCOUNT -> {
                    TapLoginUEBridge.getCurrentAccount()
                }
            }
            
            TapLogger.logi(TAG, "Route success: ${method.methodName}")
            return result
            
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            return createErrorResponse("Route error: ${e.message}")
        }
    }
    
    /**
     * 创建同步成功响应
     */
    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }
    
    /**
     * 创建异步成功响应（立即返回）
     */
    private fun createAsyncResponse(): String {
        return """{"success":true,"async":true}"""
    }
    
    /**
     * 创建成功响应（带 data）
     */
    private fun createSuccessResponse(data: String): String {
        return """{"success":true,"data":"$data"}"""
    }
    
    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String): String {
        // JSONObject.quote escapes the message, so quotes, backslashes or newlines in it cannot
        // break the JSON.
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }
}
