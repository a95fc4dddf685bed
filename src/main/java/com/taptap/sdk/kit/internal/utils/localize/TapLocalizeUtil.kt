package com.taptap.sdk.kit.internal.utils.localize

import java.util.Locale

/**
 * The preferred language, sent with every server request as Accept-Language; "auto" follows the device.
 */
object TapLocalizeUtil {
    @Volatile
    private var preferred = "auto"

    fun setPreferredLanguage(language: String) {
        preferred = language
    }

    fun language(): String = if (preferred == "auto") Locale.getDefault().toLanguageTag() else preferred
}
