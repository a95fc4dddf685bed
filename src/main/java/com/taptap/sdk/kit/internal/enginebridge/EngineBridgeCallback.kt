package com.taptap.sdk.kit.internal.enginebridge

/**
 * The engine's callback: each result reaches it as a JSON string.
 */
interface EngineBridgeCallback {
    fun onResult(result: String)
}

/**
 * Calls into the engine's native side.
 */
object EngineBridgeCallbackProxy {
    @JvmStatic
    external fun nativeGetDynamicProperties(): String
}
