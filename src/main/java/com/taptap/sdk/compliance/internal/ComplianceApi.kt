package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The real-name server. Each call returns the reply body as JSON (null when empty); a refusal or an
 * unreachable server throws TapTapException.
 */
internal class ComplianceApi {
    suspend fun get(path: String, query: MutableMap<String, String>, headers: Map<String, String>): JsonElement? =
        call("GET", path, query, headers, null)

    suspend fun post(path: String, query: MutableMap<String, String>, headers: Map<String, String>, body: JsonObject): JsonElement? =
        call("POST", path, query, headers, body.toString())

    private suspend fun call(method: String, path: String, query: Map<String, String>, headers: Map<String, String>, body: String?) =
        withContext(Dispatchers.IO) {
            TapHttp.request(method, path, query, headers, body).takeIf { it.isNotBlank() }?.let { TapJson.json.parseToJsonElement(it) }
        }
}

internal val api = ComplianceApi()
