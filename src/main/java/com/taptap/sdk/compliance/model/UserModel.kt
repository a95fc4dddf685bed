package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.IdentityVerifyState

/**
 * The verified state of the user that startup was called for; null before verification and after exit.
 */
internal object UserModel {
    @Volatile
    var currentUser: IdentityVerifyState? = null
}
