package com.taptap.sdk.core

enum class TapTapLanguage(val language: String) {
    AUTO("auto"),
    ZH_HANS("zh-Hans"),
    EN("en"),
    ZH_HANT("zh-Hant"),
    JA("ja"),
    KO("ko"),
    TH("th"),
    ID("id");

    companion object {
        /**
         * The engine's language code; an unknown code follows the device.
         */
        fun from(code: Int): TapTapLanguage = entries.getOrElse(code) { AUTO }
    }
}
