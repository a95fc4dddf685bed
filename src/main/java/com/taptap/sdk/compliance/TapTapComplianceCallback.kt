package com.taptap.sdk.compliance

/**
 * Told each compliance result: 500 verified, 1000 exited, 1001 switch account, 9002 the player
 * closed real-name verification.
 */
interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
