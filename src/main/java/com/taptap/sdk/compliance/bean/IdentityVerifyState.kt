package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A player's real-name state; ageLimit is the age band (0, 8, 16, 18) and remainingTime the
 * seconds left to play today (-1 without limit).
 */
@Serializable
data class IdentityVerifyState(
    val verified: Boolean = false,
    @SerialName("anti_addiction_token") val accessToken: String = "",
    @SerialName("age_limit") val ageLimit: Int = -1,
    @SerialName("remaining_time") val remainingTime: Int = 0,
)
