/*
 * A second name for TapTapLanguage under the initializer API's model package.
 */
package com.taptap.sdk.initializer.api.model

import com.taptap.sdk.core.TapTapLanguage

typealias Language = TapTapLanguage
