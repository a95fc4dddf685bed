/*
 * Upgrades a cached legacy access token by posting the cached user id, merged with the current
 * user id, to the anti-addiction token-upgrade endpoint and decoding the reply as an
 * IdentityVerifyState. Callbacks for the request's outcome are posted through dispatchMain, while
 * the invalid-token check calls onFail directly. Any failure inside the request block, including
 * an empty or undecodable response, clears the legacy cached token for the current user.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.request.UpgradeTokenRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

internal suspend fun IdentityVerifyApi.upgradeToken(
    callback: TapTapCallback<IdentityVerifyState>,
) {
    val (userId, value) = TapComplianceSettings.getCachedLegacyAccessToken()
    // An empty cached user id or a negative second value means there is nothing to upgrade, so the
    // request is never sent.
    if (userId.isEmpty() || value < 0) {
        callback.onFail(TapTapException("legacy token invalid"))
        return
    }
    logInfo("has cached v1 token")
    val params = UpgradeTokenRequestParams(userId)
    // If encoding fails, paramsJson is null and the body later falls back to an empty object plus
    // user_identifier.
    val paramsJson: String? = try {
        TapJson.json.encodeToString(params)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
    val queryParams = LinkedHashMap<String, String>()
    runCatching {
        // Request params as a JSON object, or an empty one if they could not be converted
        val paramsObject: JsonObject = paramsJson?.let { text ->
            if (text.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<JsonObject>(text)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
        } ?: buildJsonObject {}
        // user_identifier is put after the copied params, so it replaces any key of that name they
        // contained.
        val requestBody = buildJsonObject {
            paramsObject.forEach { (key, element) -> put(key, element) }
            put("user_identifier", TapComplianceInternal.getUserId())
        }
        // With no current user, the header is still sent, carrying an empty string.
        val headers = mapOf("X-TAP-Anti-Addiction-Token" to (UserModel.currentUser?.accessToken ?: ""))
        val response: JsonElement? = api.post(
            "/real-name/v1/anti-addiction-token-upgrade",
            queryParams,
            headers,
            requestBody
        )
        val state: IdentityVerifyState? = if (response != null) {
            try {
                TapJson.json.decodeFromJsonElement<IdentityVerifyState>(response)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        // A null response and a decode failure both reach this throw, which runCatching turns into
        // the failure branch.
        state ?: throw IllegalStateException("empty compliance response")
    }.onSuccess {
        dispatchMain {
            callback.onSuccess(it)
        }
    }.onFailure {
        dispatchMain {
            callback.onFail(TapTapException("upgrade token failed, cause=${it.message}"))
        }
        // The token is cleared for the current user id on every failure in the block above.
        TapComplianceSettings.clearLegacyCachedToken(TapComplianceInternal.getUserId())
    }
}
