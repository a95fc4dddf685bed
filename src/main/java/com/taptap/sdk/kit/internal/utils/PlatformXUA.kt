package com.taptap.sdk.kit.internal.utils

/**
 * The platform and version pairs and the SDK artifact that travel with every server request as X-UA.
 */
object PlatformXUA {
    private val ua = LinkedHashMap<String, String>()

    @Volatile
    private var artifact: String? = null

    fun addUA(key: String, value: String) {
        synchronized(ua) { ua[key] = value }
    }

    fun setSDKArtifact(value: String) {
        artifact = value
    }

    fun header(): String = synchronized(ua) {
        (ua.map { "${it.key}/${it.value}" } + listOfNotNull(artifact?.let { "SDKArtifact/$it" })).joinToString(" ")
    }
}
