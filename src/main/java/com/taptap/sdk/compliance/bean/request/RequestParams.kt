/*
 * Request bodies for the real-name server; the field names in the JSON come from SerialName.
 */
package com.taptap.sdk.compliance.bean.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdentityVerifyRequestParams(val name: String, @SerialName("id_card") val idCard: String)

@Serializable
data class UpgradeTokenRequestParams(@SerialName("user_identifier") val userId: String)
