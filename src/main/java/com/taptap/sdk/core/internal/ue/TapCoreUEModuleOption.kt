/*
 * Carries two strings in a data class that kotlinx.serialization can encode.
 */
package com.taptap.sdk.core.internal.ue

import kotlinx.serialization.Serializable

/**
 * Default values let decoding succeed when either field is missing.
 */
@Serializable
data class TapCoreUEModuleOption(
    val nativeClass: String = "",
    val json: String = "",
)
