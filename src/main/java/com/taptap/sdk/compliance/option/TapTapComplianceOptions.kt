/*
 * Compliance settings that TapTapSdk.init hands to TapComplianceInternal.configure.
 */
package com.taptap.sdk.compliance.option

data class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
