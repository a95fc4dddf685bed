package com.taptap.sdk.compliance.api

/**
 * The real-name server calls made as members (see upgradeToken).
 */
internal object IdentityVerifyApi
