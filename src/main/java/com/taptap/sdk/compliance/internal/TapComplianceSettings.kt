package com.taptap.sdk.compliance.internal

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

/**
 * The legacy (v1) token cache an earlier SDK left in the app's preferences: the user it was issued
 * for and when it was cached.
 */
internal object TapComplianceSettings {
    private const val USER = "legacy_user_id"
    private const val CACHED = "legacy_token_cached_at"

    private fun prefs() = TapTapKit.context?.getSharedPreferences("taptap_compliance", Context.MODE_PRIVATE)

    /**
     * (user id, cached value), or ("", -1) when nothing is cached.
     */
    fun getCachedLegacyAccessToken(): Pair<String, Long> {
        val prefs = prefs() ?: return "" to -1L
        return (prefs.getString(USER, null) ?: "") to prefs.getLong(CACHED, -1L)
    }

    /**
     * Drops the cache when it belongs to this user.
     */
    fun clearLegacyCachedToken(userId: String) {
        val prefs = prefs() ?: return
        if (prefs.getString(USER, null) == userId) prefs.edit().remove(USER).remove(CACHED).commit()
    }
}
