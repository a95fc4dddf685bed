/*
 * Contract for getting a logger for a project and version.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface OpenLogService {
    fun obtainOpenlog(project: String, version: String): ITapOpenlog?
}
