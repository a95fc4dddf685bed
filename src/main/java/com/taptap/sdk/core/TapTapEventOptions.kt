/*
 * Gathers event options in a JSONObject through a fluent builder, then freezes them into
 * TapTapEventOptions, whose string form TapTapSdk.init parses back. enableTapTapEvent starts as
 * true. TapTapSdk's vararg init uses that key to tell event options apart from other module
 * options.
 */
package com.taptap.sdk.core

import org.json.JSONObject

/**
 * The event module's options; toString() is the option JSON that TapTapSdk.init reads.
 */
class TapTapEventOptions private constructor(private val json: JSONObject) {
    override fun toString(): String = json.toString()

    class Builder {
        private val json = JSONObject().put("enableTapTapEvent", true)

        // putOpt does nothing when the value is null, so for example setOaidCert(null) leaves any
        // earlier cert in place.
        private fun set(key: String, value: Any?) = apply { json.putOpt(key, value) }

        fun enableTapTapEvent(enable: Boolean) = set("enableTapTapEvent", enable)

        fun channel(channel: String) = set("channel", channel)

        fun autoIAPEventEnabled(enable: Boolean) = set("autoIAPEventEnabled", enable)

        fun overrideBuiltInParameters(enable: Boolean) = set("overrideBuiltInParameters", enable)

        fun disableAutoLogDeviceLogin(disable: Boolean) = set("disableAutoLogDeviceLogin", disable)

        fun setOaidCert(cert: String?) = set("oaidCert", cert)

        fun disableReflectionOAID(disable: Boolean) = set("disableReflectionOAID", disable)

        /**
         * Added to every event; a later call adds to the properties of an earlier one.
         */
        fun properties(properties: JSONObject) = apply {
            // The nested object is created on the first call and then reused, so keys from several
            // calls add up and a repeated key takes the later value.
            val all = json.optJSONObject("properties") ?: JSONObject().also { json.put("properties", it) }
            properties.keys().forEach { all.put(it, properties.get(it)) }
        }

        // The copy through text keeps later builder calls from changing options that were already
        // built.
        fun build() = TapTapEventOptions(JSONObject(json.toString()))
    }

    companion object {
        fun builder() = Builder()
    }
}
