package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The SDK's one HTTP client. Every request goes to the base address in the system property
 * taptap.server; there is no built-in host.
 */
object TapHttp {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "TapHttp").apply { isDaemon = true } }

    /**
     * Returns the reply's body. A refusal (any status but 2xx) or an unreachable server throws
     * TapTapException, with the server's "message" where it gave one.
     */
    fun request(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
        body: String? = null
    ): String {
        val base = System.getProperty("taptap.server") ?: throw TapTapException("taptap.server is not set")
        val queryText = query.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        try {
            val connection = URL(base + path + if (queryText.isEmpty()) "" else "?$queryText").openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("X-UA", PlatformXUA.header())
            connection.setRequestProperty("Accept-Language", TapLocalizeUtil.language())
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code !in 200..299) {
                throw TapTapException(runCatching { JSONObject(text).getString("message") }.getOrDefault("HTTP $code"))
            }
            return text
        } catch (e: IOException) {
            throw TapTapException("network error: ${e.message}")
        }
    }

    /**
     * Runs the task on the SDK's request thread, in the order given; a failure is only logged.
     */
    fun enqueue(task: () -> Unit) {
        worker.execute {
            try {
                task()
            } catch (e: Exception) {
                TapLogger.loge("TapHttp", "request failed: ${e.message}", e)
            }
        }
    }
}
