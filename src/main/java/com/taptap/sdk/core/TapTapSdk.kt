/*
 * Checks the client id and token, then sets up the shared kit state, language, user agent, openlog
 * service, compliance settings and event options, and posts the outcome to the main looper. Each
 * start increments a session counter and clears the stored result, so callbacks added while an
 * init is pending wait in the list. The posted task stores a closure that holds that session's
 * outcome and drains the list through it. Later addInitCallback calls replay that closure on the
 * main looper.
 */
package com.taptap.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * The SDK's start. init sets up the event, login and compliance parts from the options, then
 * answers every registered init callback once, on the main looper.
 */
object TapTapSdk {
    /**
     * Pending callbacks; they are added only while no result is stored and removed as they are
     * answered.
     */
    private val callbacks = CopyOnWriteArrayList<SessionAwareTapInitCallback>()
    /**
     * incrementAndGet starts from zero, so the first init is session 1.
     */
    private val sessions = AtomicLong()

    /**
     * Null while an init is in flight; otherwise the answer of the last finished init, set on the
     * main thread.
     */
    @Volatile
    private var result: ((SessionAwareTapInitCallback) -> Unit)? = null

    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions) {
        // Uses the default event options, so events are enabled and device_login is sent
        // automatically.
        start(context, options, JSONObject(TapTapEventOptions.builder().build().toString()), complianceOptions)
    }

    /**
     * Each option is JSON: the event options (TapTapEventOptions.toString()) or a module's
     * options; compliance options are known by their showSwitchAccount or useAgeRange keys.
     */
    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions, vararg moduleOptions: String) {
        // Options text that isn't JSON is skipped. When several options carry enableTapTapEvent,
        // the last one wins. One JSON object can serve as both event options and compliance
        // options.
        var event = JSONObject(TapTapEventOptions.builder().build().toString())
        var compliance: TapTapComplianceOptions? = null
        moduleOptions.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }.forEach {
            if (it.has("enableTapTapEvent")) event = it
            if (it.has("showSwitchAccount") || it.has("useAgeRange")) {
                // Example: {"useAgeRange":false} gives showSwitchAccount false and useAgeRange
                // false, and a missing useAgeRange defaults to true.
                compliance = TapTapComplianceOptions(it.optBoolean("showSwitchAccount"), it.optBoolean("useAgeRange", true))
            }
        }
        start(context, options, event, compliance)
    }

    /**
     * A callback added after an init has ended is told that init's result at once.
     */
    @JvmStatic
    fun addInitCallback(callback: SessionAwareTapInitCallback) {
        val ended = result
        // Posted rather than called inline, so the answer always arrives on the main looper, even
        // for a caller already on the main thread.
        if (ended != null) Handler(Looper.getMainLooper()).post { ended(callback) } else callbacks.add(callback)
    }

    @JvmStatic
    fun removeInitCallback(callback: SessionAwareTapInitCallback?) {
        callbacks.remove(callback)
    }

    private fun start(context: Context, options: TapTapSdkOptions, event: JSONObject, compliance: TapTapComplianceOptions?) {
        // The number is taken before checking, so failed inits are numbered too.
        val session = sessions.incrementAndGet()
        // Clears the previous answer so callbacks added from now on wait for this init.
        result = null
        TapLogger.enabled = options.enableLog
        val error = when {
            options.clientId.isBlank() -> "clientId is empty"
            options.clientToken.isBlank() -> "clientToken is empty"
            else -> null
        }
        // A failed check changes nothing here, so shared state from an earlier successful init
        // stays as it was.
        if (error == null) {
            // The application context keeps the kit from holding an Activity; the given context is
            // used only when that is null.
            TapTapKit.context = context.applicationContext ?: context
            TapTapKit.clientId = options.clientId
            TapLocalizeUtil.setPreferredLanguage(options.preferredLanguage.language)
            options.gameVersion?.takeIf { it.isNotEmpty() }?.let { PlatformXUA.addUA("Game", it) }
            ServiceManager.registerService(OpenLogService::class.java, OpenLog)
            compliance?.let { TapComplianceInternal.configure(it) }
            // Must come before TapTapEvent.configure, whose device_login send checks isInitialized
            // and would throw otherwise.
            TapTapKit.initialized = true
            TapTapEvent.configure(event)
        }
        TapLogger.logi("TapTapSdk", "init session $session: ${error ?: "success"}")
        // The outcome is always delivered later, on the main looper, even when init itself ran
        // there.
        Handler(Looper.getMainLooper()).post {
            val ended: (SessionAwareTapInitCallback) -> Unit = {
                if (error == null) it.onInitSuccess(session) else it.onInitFail(-1, error, session)
            }
            result = ended
            // Walks a snapshot and removes each callback before calling it, so every pending
            // callback is answered exactly once.
            callbacks.toList().forEach {
                callbacks.remove(it)
                ended(it)
            }
        }
    }

    /**
     * Business logs, sent to the log server with the client id.
     */
    private object OpenLog : OpenLogService {
        /**
         * A new logger for each call. The version comes from this call, but the project sent is
         * the one passed to reportBusinessLog.
         */
        override fun obtainOpenlog(project: String, version: String): ITapOpenlog = object : ITapOpenlog {
            override fun reportBusinessLog(project: String, action: String, properties: Map<String, String>) {
                val body = JSONObject()
                    .put("client_id", TapTapKit.clientId)
                    .put("project", project)
                    .put("version", version)
                    .put("action", action)
                    .put("properties", JSONObject(properties))
                // Queued on TapHttp's worker; a failed send is only logged.
                TapHttp.enqueue { TapHttp.request("POST", "/openlog/v1/business", body = body.toString()) }
            }
        }
    }
}
