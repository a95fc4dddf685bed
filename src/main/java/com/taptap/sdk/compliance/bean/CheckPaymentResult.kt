/*
 * Payment check answer decoded from the real-name server's JSON reply.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.Serializable

@Serializable
data class CheckPaymentResult(val status: Boolean, val title: String, val description: String)
