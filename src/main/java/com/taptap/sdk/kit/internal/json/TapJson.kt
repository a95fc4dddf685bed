package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

object TapJson {
    /**
     * Unknown keys are ignored, and an absent nullable field decodes as null.
     */
    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
