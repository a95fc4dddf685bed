/*
 * Asks the server for the current user's verification state with a GET request. The request
 * carries the user id as a query parameter and the access token as a header. The reply is decoded
 * into an IdentityVerifyState and reported to the callback through dispatchMain. Any error along
 * the way goes to onFail.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun requestIdentityVerifyInfoRemotely(callback: TapTapCallback<IdentityVerifyState>) {
    runCatching {
        // With no current user, the token header is sent as an empty string.
        val response: JsonElement? = api.get(
            "/real-name/v1/anti-addiction-token",
            mutableMapOf(
                "user_identifier" to TapComplianceInternal.getUserId(),
            ),
            mutableMapOf(
                "X-TAP-Anti-Addiction-Token" to (UserModel.currentUser?.accessToken ?: "")
            )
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
        // A null response or a failed decode is turned into an exception here, so it is handled by
        // onFailure.
        state ?: throw IllegalStateException("empty compliance response")
    }.onSuccess {
        dispatchMain {
            callback.onSuccess(it)
        }
    }.onFailure {
        dispatchMain {
            // Every failure is wrapped in a new TapTapException, even one that already is a
            // TapTapException. Only the original message is kept in the new text.
            callback.onFail(
                TapTapException(
                    "verify remotely failed, cause=${
                        it.message
                    }"
                )
            )
        }
    }
}
