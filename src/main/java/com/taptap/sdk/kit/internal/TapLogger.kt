package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * The SDK's log. It writes to logcat only while the init options' enableLog is on.
 */
object TapLogger {
    @Volatile
    var enabled = false

    fun logi(tag: String, message: String) {
        if (enabled) Log.i(tag, message)
    }

    fun logw(tag: String, message: String) {
        if (enabled) Log.w(tag, message)
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        if (enabled) Log.e(tag, message, throwable)
    }
}

fun logInfo(message: String) = TapLogger.logi("TapSDK", message)
