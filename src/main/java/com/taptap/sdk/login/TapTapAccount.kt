package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in player, as the sign-in server sends it and as it is kept on the device.
 */
@Serializable
data class TapTapAccount(
    @SerialName("open_id") val openId: String,
    @SerialName("union_id") val unionId: String,
    val name: String? = null,
    val avatar: String? = null,
    val email: String? = null,
    @SerialName("access_token") val accessToken: AccessToken,
)

/**
 * The player's MAC token.
 */
@Serializable
data class AccessToken(
    val kid: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("mac_key") val macKey: String,
    @SerialName("mac_algorithm") val macAlgorithm: String,
    val scopes: List<String> = emptyList(),
)
