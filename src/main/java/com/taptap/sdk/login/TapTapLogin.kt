package com.taptap.sdk.login

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Sign-in through the sign-in server. The signed-in account is kept in the app's preferences, so it
 * outlives a restart until logout.
 */
object TapTapLogin {
    private const val PREFS = "taptap_login"
    private const val ACCOUNT = "account"

    private fun prefs() = TapTapKit.context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = prefs()?.getString(ACCOUNT, null)?.let {
        runCatching { TapJson.json.decodeFromString(TapTapAccount.serializer(), it) }.getOrNull()
    }

    /**
     * Asks the server on the SDK's request thread; the callback gets exactly one answer, posted to
     * the main looper: the account (kept first), a cancel, or a failure.
     */
    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val main = Handler(Looper.getMainLooper())
        TapHttp.enqueue {
            val account = try {
                authorize(scopes)
            } catch (e: Exception) {
                main.post { callback.onFail(e as? TapTapException ?: TapTapException("login failed: ${e.message}")) }
                return@enqueue
            }
            main.post { if (account == null) callback.onCancel() else callback.onSuccess(account) }
        }
    }

    /**
     * The signed-in account, kept as the current one, or null when the player cancelled.
     */
    private fun authorize(scopes: Array<String>): TapTapAccount? {
        val prefs = prefs() ?: throw TapTapException("TapTap SDK is not initialized")
        val body = buildJsonObject {
            put("client_id", TapTapKit.clientId)
            putJsonArray("scopes") { scopes.forEach { add(it) } }
        }
        val reply = TapJson.json.parseToJsonElement(
            TapHttp.request("POST", "/login/v1/authorize", body = body.toString())
        ).jsonObject
        if (reply["cancelled"] == JsonPrimitive(true)) return null
        val account = TapJson.json.decodeFromJsonElement<TapTapAccount>(
            reply["account"] ?: throw TapTapException("no account in the sign-in reply")
        )
        prefs.edit().putString(ACCOUNT, TapJson.json.encodeToString(TapTapAccount.serializer(), account)).commit()
        return account
    }

    @JvmStatic
    fun logout() {
        prefs()?.edit()?.remove(ACCOUNT)?.commit()
    }
}
