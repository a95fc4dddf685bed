package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Compliance state: the options, the user that startup was called for and the registered callbacks.
 */
internal object TapComplianceInternal {
    val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()

    @Volatile
    var showSwitchAccount = false

    @Volatile
    private var useAgeRange = true

    @Volatile
    private var userId = ""

    fun configure(options: TapTapComplianceOptions) {
        showSwitchAccount = options.showSwitchAccount
        useAgeRange = options.useAgeRange
    }

    fun setUseAgeRange(use: Boolean) {
        useAgeRange = use
    }

    fun getUserId() = userId

    /**
     * A new user drops the previous user's state.
     */
    fun startUser(id: String) {
        if (id != userId) UserModel.currentUser = null
        userId = id
    }

    fun exitUser() {
        userId = ""
        UserModel.currentUser = null
    }

    fun ageRange() = if (useAgeRange) UserModel.currentUser?.ageLimit ?: -1 else -1

    fun verified(state: IdentityVerifyState) {
        UserModel.currentUser = state
        report(500)
    }

    /**
     * Tells every registered callback, on the main thread.
     */
    fun report(code: Int) = runOnMain {
        callbacks.forEach { it.onComplianceResult(code, null) }
    }
}
