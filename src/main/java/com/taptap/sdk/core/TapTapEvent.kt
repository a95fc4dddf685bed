/*
 * Builds event bodies and property-update bodies and queues them as POSTs to /event/v1/events on
 * TapHttp's single worker thread. configure stores the option JSON and, unless
 * disableAutoLogDeviceLogin is set, sends device_login at once. Every send requires TapTapKit to
 * be initialized and returns quietly when enableTapTapEvent is false. The user id, the OAID and
 * the dynamic-properties provider are volatile fields that are read when a send happens, so a
 * change only affects later events. Common properties live in one JSONObject that is guarded by
 * its own lock.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import org.json.JSONObject
import java.util.UUID

/**
 * Events and device and user properties, sent to the event server. Every event carries the
 * preset, common and dynamic properties with the device id, the user id and the OAID.
 */
object TapTapEvent {
    /**
     * Asked for fresh properties on each merged send, on the sending thread; a null result adds
     * nothing.
     */
    interface TapEventDynamicProperties {
        fun getDynamicProperties(): JSONObject?
    }

    /**
     * Replaced whole by configure; send reads it once into a local, so a single send always sees
     * one consistent options object.
     */
    @Volatile
    private var options = JSONObject()
    /**
     * Read and changed only inside synchronized(common).
     */
    private val common = JSONObject()

    @Volatile
    private var dynamic: TapEventDynamicProperties? = null

    @Volatile
    private var userId: String? = null

    @Volatile
    private var oaid: String? = null

    internal fun configure(options: JSONObject) {
        this.options = options
        if (!options.optBoolean("disableAutoLogDeviceLogin")) logDeviceLoginEvent()
    }

    /**
     * Made once and kept across restarts; null before TapTapSdk.init.
     */
    fun getDeviceId(): String? {
        val preferences = TapTapKit.context?.getSharedPreferences("tap_event", Context.MODE_PRIVATE) ?: return null
        // The lock makes read-then-create atomic, so two threads can't each store a different id;
        // commit writes at once, before returning.
        synchronized(this) {
            return preferences.getString("device_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).commit() }
        }
    }

    fun setUserId(userId: String, properties: JSONObject? = null) {
        // Throws IllegalStateException before init, and does so before the id is stored.
        check(TapTapKit.isInitialized()) { "TapTapSdk is not initialized" }
        this.userId = userId
        // The id is stored first, so this user_login event already carries it.
        send("user_login", null, properties)
    }

    fun clearUser() {
        // No event is sent; only later events lose the user id.
        userId = null
    }

    fun logEvent(name: String, properties: JSONObject?) = send("track", name, properties)

    fun logPurchasedEvent(event: TapTapPurchasedEvent) {
        // The caller's properties are copied through text, so the purchase fields go into a new
        // object; same-named keys are overwritten, for example an own amount of 1 becomes the
        // event's 600.
        val properties = JSONObject(event.properties?.toString() ?: "{}")
            .put("order_id", event.orderId)
            .put("product", event.productName)
            .put("amount", event.amount)
            .put("currency_type", event.currencyType)
            .put("payment", event.paymentMethod)
        send("purchase", "charge", properties)
    }

    /**
     * Sends even when disableAutoLogDeviceLogin is set; that option only stops the call made from
     * configure.
     */
    fun logDeviceLoginEvent() = send("device_login", null, null)

    fun deviceInitialize(properties: JSONObject?) = send("device_initialize", null, properties)

    fun deviceUpdate(properties: JSONObject?) = send("device_update", null, properties)

    fun deviceAdd(properties: JSONObject?) = send("device_add", null, properties)

    fun userInitialize(properties: JSONObject?) = send("user_initialize", null, properties)

    fun userUpdate(properties: JSONObject?) = send("user_update", null, properties)

    fun userAdd(properties: JSONObject?) = send("user_add", null, properties)

    fun addCommon(properties: JSONObject) = synchronized(common) {
        properties.keys().forEach { common.put(it, properties.get(it)) }
    }

    fun addCommon(key: String, value: String) = synchronized(common) {
        common.put(key, value)
    }

    fun clearCommonProperties(vararg keys: String) = synchronized(common) {
        keys.forEach { common.remove(it) }
    }

    fun clearAllCommonProperties() = synchronized(common) {
        // The keys are copied to a list first, because removing entries while walking the live key
        // iterator would fail.
        common.keys().asSequence().toList().forEach { common.remove(it) }
    }

    fun setOAID(oaid: String) {
        this.oaid = oaid
    }

    /**
     * Only one provider is kept; a new one replaces the last.
     */
    fun registerDynamicProperties(properties: TapEventDynamicProperties) {
        dynamic = properties
    }

    /**
     * Property updates carry only their own properties. Events merge preset, common, dynamic and
     * their own properties, later ones winning; the channel is built in and wins unless the options
     * let custom properties override it.
     */
    private fun send(type: String, name: String?, properties: JSONObject?) {
        check(TapTapKit.isInitialized()) { "TapTapSdk is not initialized" }
        // A local copy, so a configure running at the same time can't swap the options partway
        // through this send.
        val options = options
        if (!options.optBoolean("enableTapTapEvent", true)) return
        val all = JSONObject()
        // substringAfter returns the whole string when there is no underscore, so "track" and
        // "purchase" take the merged path, as do user_login and device_login, while user_update or
        // device_add send only their own properties.
        if (type.substringAfter('_') in setOf("initialize", "update", "add")) {
            properties?.let { merge(all, it) }
        } else {
            val override = options.optBoolean("overrideBuiltInParameters")
            if (override) all.put("channel", options.optString("channel"))
            options.optJSONObject("properties")?.let { merge(all, it) }
            synchronized(common) { merge(all, common) }
            // The provider runs outside the common lock, on the caller's thread.
            dynamic?.getDynamicProperties()?.let { merge(all, it) }
            properties?.let { merge(all, it) }
            if (!override) all.put("channel", options.optString("channel"))
        }
        // putOpt leaves out name, user_id and oaid when they are null; time is the device clock in
        // milliseconds.
        val body = JSONObject()
            .put("client_id", TapTapKit.clientId)
            .put("type", type)
            .putOpt("name", name)
            .put("device_id", getDeviceId())
            .putOpt("user_id", userId)
            .putOpt("oaid", oaid)
            .put("properties", all)
            .put("time", System.currentTimeMillis())
        TapLogger.logi("TapTapEvent", "send $type ${name ?: ""}")
        // The body is fixed before queueing, so later property changes don't alter it; the worker
        // sends in call order and only logs a failure.
        TapHttp.enqueue { TapHttp.request("POST", "/event/v1/events", body = body.toString()) }
    }

    private fun merge(into: JSONObject, from: JSONObject) {
        // A shallow copy: nested JSON objects and arrays are shared by reference, not cloned.
        from.keys().forEach { into.put(it, from.get(it)) }
    }
}
