/*
 * Exposes login calls to an engine bridge as static methods that return JSON strings. Each public
 * method runs inside safeExecute, which turns thrown exceptions into an error JSON instead of
 * letting them escape to the caller. loginWithScopes returns an immediate async marker while the
 * real login runs on the main thread. Its outcome arrives later through the EngineBridgeCallback
 * as success, error or cancelled JSON. accountToJson serializes the account both for
 * getCurrentAccount and for a successful login.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONException
import org.json.JSONObject

/**
 * Login-specific bridge for Unreal Engine integration.
 * Handles TapTapLogin API calls from UE with JSON serialization.
 */
object TapLoginUEBridge {
    private const val TAG = "TapLoginUEBridge"

    // ==================== 工具方法 ====================

    /**
     * 将TapTapAccount转换为JSON
     */
    private fun accountToJson(account: TapTapAccount): String {
        val json = JSONObject().apply {
            // accessToken is always written as an empty string; the token's fields go into
            // accessTokenDetail instead.
            put("accessToken", "")
            put("openid", account.openId)
            put("unionid", account.unionId)
            put("name", account.name ?: "")
            put("avatar", account.avatar ?: "")
            put("email", account.email ?: "")

            val accessTokenDetail = JSONObject().apply {
                put("kid", account.accessToken.kid)
                put("tokenType", account.accessToken.tokenType)
                put("macKey", account.accessToken.macKey)
                put("macAlgorithm", account.accessToken.macAlgorithm)
                // Scopes are flattened into one comma-joined string, so ["a", "b"] becomes "a,b".
                put("scopes", account.accessToken.scopes.joinToString(","))
            }
            put("accessTokenDetail", accessTokenDetail)
        }

        return json.toString()
    }

    private fun createAsyncResponse(): String {
        return """{"success":true,"async":true}"""
    }

    private fun createCancelledResponse(message: String): String {
        // JSONObject.quote escapes the message, so quotes or backslashes in it cannot break this
        // hand-built JSON.
        return """{"success":false,"cancelled":true,"message":${JSONObject.quote(message)}}"""
    }

    /**
     * 创建错误响应JSON
     */
    private fun createErrorResponse(message: String): String {
        return """{"success":false,"message":${JSONObject.quote(message)}}"""
    }

    /**
     * 创建成功响应JSON
     */
    private fun createSuccessResponse(data: String? = null): String {
        // data is inserted unquoted, so it must already be valid JSON, as the output of
        // accountToJson is.
        return if (data != null) {
            """{"success":true,"data":$data}"""
        } else {
            """{"success":true}"""
        }
    }


    private fun ensureMainThread(block: () -> Unit) {
        // On the main thread the block runs inline. Otherwise it is posted to the main looper, so
        // it runs later, after this call has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post { block() }
        }
    }

    // ==================== Public API Methods ====================

    /**
     * 获取当前账号信息
     * @return JSON格式的TapTapAccount
     */
    @JvmStatic
    fun getCurrentAccount(): String {
        return safeExecute("getCurrentAccount") {
            // A missing account produces an error response rather than null, so the caller always
            // receives JSON.
            val account = TapTapLogin.getCurrentTapAccount()
            if (account != null) {
                TapLogger.logi(TAG, "getCurrentAccount: found account openId=${account.openId}")
                createSuccessResponse(accountToJson(account))
            } else {
                TapLogger.logi(TAG, "getCurrentAccount: no account found")
                createErrorResponse("No account found")
            }
        }
    }

    /**
     * 使用自定义权限登录
     * @param scopesJson JSON格式的权限列表 {"scopes":["scope1","scope2",...]}
     * @return JSON格式的响应
     */
    @JvmStatic
    fun loginWithScopes(
        activity: Activity,
        scopesJson: String,
        callback: EngineBridgeCallback
    ): String {
        return safeExecute("loginWithScopes") {
            // Returns early, before the scopes are parsed, when the activity can no longer host
            // the login UI.
            if (activity.isDestroyed || activity.isFinishing) {
                return@safeExecute createErrorResponse("Activity is destroyed or finishing")
            }

            // A missing "scopes" key or a value that is not an array throws JSONException, which
            // safeExecute turns into a "JSON parse error" response.
            val jsonObject = JSONObject(scopesJson)
            val scopesArray = jsonObject.getJSONArray("scopes")
            val scopes = Array(scopesArray.length()) { i -> scopesArray.getString(i) }

            TapLogger.logi(TAG, "loginWithScopes: scopes=${scopes.joinToString()}")

            // Ensure login is called on main thread
            ensureMainThread {
                TapTapLogin.loginWithScopes(
                    activity,
                    scopes,
                    object : TapTapCallback<TapTapAccount> {
                        override fun onSuccess(account: TapTapAccount) {
                            TapLogger.logi(TAG, "Login success: openId=${account.openId}")
                            callback.onResult(createSuccessResponse(accountToJson(account)))
                        }

                        override fun onFail(e: TapTapException) {
                            TapLogger.loge(TAG, "Login failed: ${e.message}", e)
                            val errorJson =
                                """{"code":-1,"message":${JSONObject.quote(e.message ?: "Unknown error")}}"""
                            callback.onResult(createErrorResponse(errorJson))
                        }

                        override fun onCancel() {
                            TapLogger.logi(TAG, "Login cancelled")
                            callback.onResult(createCancelledResponse("User cancelled login"))
                        }
                    }
                )
            }

            // Returned right away, before any login callback fires. When the login was posted from
            // another thread, exceptions it throws later happen outside safeExecute.
            createAsyncResponse()
        }
    }

    /**
     * 登出
     * @return JSON格式的响应
     */
    @JvmStatic
    fun logout(): String {
        return safeExecute("logout") {
            // Success is reported whenever logout returns without throwing.
            TapTapLogin.logout()
            TapLogger.logi(TAG, "Logout success")
            createSuccessResponse()
        }
    }

    // ==================== Private Helper Methods ====================

    private inline fun safeExecute(name: String, block: () -> String): String {
        // JSONException is caught before the general Exception, so JSON problems get their own
        // message prefix. Because the function is inline, return@safeExecute inside a block
        // returns that string as the block's result.
        return try {
            block()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$name JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$name error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }
}
