package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

/**
 * Runs the block at once on the main thread, else posts it to the main looper.
 */
internal fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else dispatchMain(block)
}

/**
 * Always posts the block to the main looper, even from the main thread.
 */
internal fun dispatchMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { block() }
}
