package com.taptap.sdk.kit.internal

import android.content.Context

/**
 * What the SDK's modules share once TapTapSdk.init has run: the app context and the client id.
 */
object TapTapKit {
    @Volatile
    internal var initialized = false

    @Volatile
    internal var rnd = false

    @Volatile
    var context: Context? = null

    @Volatile
    var clientId: String = ""

    fun setRND(isRND: Boolean) {
        rnd = isRND
    }

    fun isInitialized() = initialized
}
