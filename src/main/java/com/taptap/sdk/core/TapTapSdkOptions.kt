/*
 * Init settings; a blank clientId or clientToken makes init report failure with code -1.
 */
package com.taptap.sdk.core

class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: Int = 0,
    var gameVersion: String? = null,
    var enableLog: Boolean = false,
    var preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO,
    var screenOrientation: Int = 0
)
