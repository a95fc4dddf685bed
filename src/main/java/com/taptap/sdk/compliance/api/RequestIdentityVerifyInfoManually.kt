/*
 * Sends a name and ID number for manual identity verification. The pair is serialized, read back
 * as a JSON object, extended with the current user id, and posted with the user's access token as
 * a header. The response is decoded into an IdentityVerifyState and handed to the callback through
 * dispatchMain. Any failure reaches onFail instead, including a missing or undecodable response.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.request.IdentityVerifyRequestParams
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

suspend fun requestIdentityVerifyInfoManually(
    name: String,
    idCard: String,
    callback: TapTapCallback<IdentityVerifyState>?
) {
    // If encoding fails, the error is logged and this becomes null, so the request still goes out
    // carrying only user_identifier.
    val requestJson: String? = try {
        TapJson.json.encodeToString(
            IdentityVerifyRequestParams(
                name,
                idCard
            )
        )
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
    // This map stays empty, so the post sends no query parameters.
    val queryParams = LinkedHashMap<String, String>()
    runCatching {
        // Re-read the encoded params as a JSON object so the user id can be added to it
        val decoded: JsonObject? = if (requestJson != null && requestJson.isNotEmpty()) {
            try {
                TapJson.json.decodeFromString<JsonObject>(requestJson)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        val params = decoded ?: buildJsonObject { }
        val requestBody = buildJsonObject {
            // The copied fields are added first, so the later user_identifier put replaces any key
            // of that name that came from params.
            params.forEach { (key, value) -> put(key, value) }
            put("user_identifier", TapComplianceInternal.getUserId())
        }
        // With no current user, the header is still sent, but with an empty string as its value.
        val headers = mapOf(
            "X-TAP-Anti-Addiction-Token" to (UserModel.currentUser?.accessToken ?: "")
        )
        val response: JsonElement? = api.post(
            "/real-name/v1/anti-addiction-token-manual",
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
        // A null response and a failed decode both end up here, so the callback gets onFail and is
        // never handed a null state.
        state ?: throw IllegalStateException("empty compliance response")
    }.onSuccess {
        // The callback is optional, so with a null callback the result is dropped without any
        // notice.
        dispatchMain {
            callback?.onSuccess(it)
        }
    }.onFailure {
        dispatchMain {
            // A TapTapException reaches the callback as it is. Other failures, including the one
            // thrown above, are wrapped in one.
            callback?.onFail(it as? TapTapException ?: TapTapException("verify manually failed, cause=${it.message}"))
        }
    }
}
