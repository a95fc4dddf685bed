package com.taptap.sdk.initializer.api

/**
 * Told once how an init ended; session numbers each init.
 */
interface SessionAwareTapInitCallback {
    fun onInitSuccess(session: Long)

    fun onInitFail(code: Int, message: String, session: Long)
}
