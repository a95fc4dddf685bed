package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.api.requestIdentityVerifyInfoRemotely
import com.taptap.sdk.compliance.api.upgradeToken
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.api
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.dialog.TapAuthorizationDialog
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Real-name verification and anti-addiction limits for the user given to startup.
 */
object TapTapCompliance {

    /**
     * Checks the user's real-name state (upgrading a cached legacy token first, when there is one):
     * a verified user reports 500; otherwise the real-name dialog is shown on the activity.
     */
    @JvmStatic
    fun startup(activity: Activity, userId: String) {
        TapComplianceInternal.startUser(userId)
        val remote = object : TapTapCallback<IdentityVerifyState> {
            override fun onSuccess(result: IdentityVerifyState) = settle(activity, userId, result)

            override fun onFail(exception: TapTapException) = settle(activity, userId, null)
        }
        val (cachedUser, cached) = TapComplianceSettings.getCachedLegacyAccessToken()
        CoroutineScope(Dispatchers.IO).launch {
            if (cachedUser != userId || cached < 0) return@launch requestIdentityVerifyInfoRemotely(remote)
            IdentityVerifyApi.upgradeToken(object : TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) = settle(activity, userId, result)

                override fun onFail(exception: TapTapException) {
                    CoroutineScope(Dispatchers.IO).launch { requestIdentityVerifyInfoRemotely(remote) }
                }
            })
        }
    }

    /**
     * An answer for a user that is no longer the current one is dropped.
     */
    private fun settle(activity: Activity, userId: String, state: IdentityVerifyState?) {
        if (userId != TapComplianceInternal.getUserId()) return
        if (state?.verified == true) TapComplianceInternal.verified(state) else TapAuthorizationDialog(activity).show()
    }

    @JvmStatic
    fun exit() {
        TapComplianceInternal.exitUser()
        TapComplianceInternal.report(1000)
    }

    fun checkPaymentLimit(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>) =
        payment("/real-name/v1/payment-check", amount, callback) {
            TapJson.json.decodeFromJsonElement(CheckPaymentResult.serializer(), it)
        }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) =
        payment("/real-name/v1/payment-submit", amount, callback) { it }

    /**
     * Sends the amount (fen) with the verified user's token; the answer is posted to the main looper.
     */
    private fun <T> payment(path: String, amount: Int, callback: TapTapCallback<T>, read: (JsonElement) -> T) {
        val token = getCurrentAccessToken()
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                if (token.isEmpty()) throw TapTapException("no verified user")
                val reply = api.post(
                    path,
                    LinkedHashMap(),
                    mapOf("X-TAP-Anti-Addiction-Token" to token),
                    buildJsonObject { put("amount", amount) }
                )
                read(reply ?: throw TapTapException("empty payment reply"))
            }
            dispatchMain {
                result.fold({ callback.onSuccess(it) }) {
                    callback.onFail(it as? TapTapException ?: TapTapException("payment failed: ${it.message}"))
                }
            }
        }
    }

    /**
     * The verified user's age band (0, 8, 16, 18); -1 when age ranges are off or nobody is verified.
     */
    fun getAgeRange(): Int = TapComplianceInternal.ageRange()

    /**
     * Seconds the verified user may still play (-1 without limit, 0 when nobody is verified).
     */
    fun getRemainingTime(): Int = UserModel.currentUser?.remainingTime ?: 0

    fun getCurrentAccessToken(): String = UserModel.currentUser?.accessToken ?: ""

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.callbacks.remove(callback)
    }

    fun setShowSwitchAccount(show: Boolean) {
        TapComplianceInternal.showSwitchAccount = show
    }
}
