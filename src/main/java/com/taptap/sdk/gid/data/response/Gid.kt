/*
 * Holds an id; updatedAt is excluded from serialization and defaults to construction time.
 */
package com.taptap.sdk.gid.data.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Gid(
    val id: String,
    // 本地记录更新时间用。
    @Transient
    val updatedAt: Long = System.currentTimeMillis()
)
