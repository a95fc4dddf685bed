/*
 * Lets a caller report one business log entry made of a project, an action and string properties.
 */
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {
    fun reportBusinessLog(project: String, action: String, properties: Map<String, String>)
}
