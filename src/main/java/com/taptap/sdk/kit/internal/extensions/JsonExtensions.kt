package com.taptap.sdk.kit.internal.extensions

import org.json.JSONObject

/**
 * A JSON object's values as text; blank text gives an empty map, malformed text throws JSONException.
 */
fun String.jsonToStringMap(): Map<String, String> {
    if (isBlank()) return emptyMap()
    val json = JSONObject(this)
    return json.keys().asSequence().associateWith { json.get(it).toString() }
}
