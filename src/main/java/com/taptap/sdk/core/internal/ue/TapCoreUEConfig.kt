/*
 * Holds SDK settings, usually decoded from a JSON string through fromJson, and turns them into
 * event-tracking options with toEventOptions and core SDK options with toNativeConfig. validate
 * checks the credentials and region and returns the first failing message. toSafeString gives a
 * masked summary for logging. In toEventOptions the typed fields set the builder first, then the
 * properties JSON string is applied, and finally any matching customProperties entries override
 * them.
 */
package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdkOptions
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

@Serializable
data class TapCoreUEConfig(
    // === Basic Configuration ===
    val clientId: String = "",
    val clientToken: String = "",
    val region: Int = 0, // 0 or 1
    val enableLog: Boolean = false,

    // === Event Tracking ===
    val enableTapDB: Boolean = true,
    val caid: String? = null,
    val gameVersion: String? = null,
    val channel: String? = null,
    val properties: String? = null, // JSON string for extra properties

    // === Advanced Settings ===
    val preferredLanguage: Int = 0,
    val autoIAPEventEnabled: Boolean = true,
    val overrideBuiltInParameters: Boolean = false,

    // === OAID ===
    val oaidCert: String? = null,
    val disableReflectionOAID: Boolean = true,

    // === Device Login ===
    val disableAutoLogDeviceLogin: Boolean = false,

    // === Orientation ===
    val screenOrientation: Int = 1,

    val isRND: Boolean = false,

    // === Module Options ===
    val otherOptions: List<TapCoreUEModuleOption> = emptyList(),

    // === Custom Properties ===
    val customProperties: Map<String, String>? = null
) {
    /**
     * Convert to TapTapEventOptions for event tracking
     */
    fun toEventOptions(): TapTapEventOptions {
        val builder = TapTapEventOptions.builder()
            .enableTapTapEvent(enableTapDB)
            .channel(channel ?: "")
            .autoIAPEventEnabled(autoIAPEventEnabled)
            .overrideBuiltInParameters(overrideBuiltInParameters)
            .disableAutoLogDeviceLogin(disableAutoLogDeviceLogin)
            .setOaidCert(oaidCert)
            .disableReflectionOAID(disableReflectionOAID)

        // Handle properties JSON string
        properties?.let { propsJson ->
            if (!propsJson.isBlank()) {
                // A malformed properties string is dropped without error, so the build still goes
                // on with the other options.
                runCatching {
                    JSONObject(propsJson)
                }.getOrNull()?.let { json ->
                    builder.properties(json)
                }
            }
        }

        // Handle custom properties
        customProperties?.let { props ->
            props["channel"]?.takeIf { it.isNotEmpty() }?.let {
                builder.channel(it)
            }
            // Any value other than "true" in any case, such as "yes" or "1", sets the flag to
            // false and overrides the typed field, even when that field was true.
            props["overrideBuiltInParameters"]?.let {
                builder.overrideBuiltInParameters(it.equals("true", ignoreCase = true))
            }
            props["disableAutoLogDeviceLogin"]?.let {
                builder.disableAutoLogDeviceLogin(it.equals("true", ignoreCase = true))
            }
            props["autoIAPEventEnabled"]?.let {
                builder.autoIAPEventEnabled(it.equals("true", ignoreCase = true))
            }

            // Only keys outside this set are copied into the extra properties object, and their
            // values are kept as strings.
            val knownProps = setOf(
                "channel", "overrideBuiltInParameters",
                "disableAutoLogDeviceLogin", "autoIAPEventEnabled",
                "enableTapTapEvent"
            )
            val additionalProps = JSONObject()
            props.forEach { (k, v) -> if (k !in knownProps) additionalProps.put(k, v) }
            // An empty object is never passed, so with no extra keys the properties set earlier
            // from the JSON string are left as they were.
            if (additionalProps.length() > 0) {
                builder.properties(additionalProps)
            }
        }

        return builder.build()
    }

    /**
     * Convert to TapTapSdkOptions
     */
    fun toNativeConfig(): TapTapSdkOptions {
        // Every region other than 1, for example 2 or -1, is passed as 0, and a null gameVersion
        // becomes an empty string.
        return TapTapSdkOptions(
            clientId,
            clientToken,
            if (region == 1) 1 else 0,
            gameVersion ?: "",
            enableLog,
            TapTapLanguage.from(preferredLanguage),
            screenOrientation
        )
    }

    /**
     * Safe toString that hides sensitive data
     */
    fun toSafeString(): String {
        // For the clientId "abcdefghij" this prints "abcd***". The clientToken is left out
        // entirely.
        return "TapCoreUEConfig(clientId=${clientId.take(4)}***, " +
            "region=$region, enableLog=$enableLog, enableTapDB=$enableTapDB)"
    }

    /**
     * Validate required fields; returns an error message, or null when valid
     */
    fun validate(): String? {
        // Checks run in order and stop at the first failure, so a blank id is reported before a
        // short one, and a 9-character token returns "ClientToken is too short".
        if (clientId.isBlank()) return "ClientId cannot be empty"
        if (clientToken.isBlank()) return "ClientToken cannot be empty"
        if (clientId.length < 10) return "ClientId is too short"
        if (clientToken.length < 10) return "ClientToken is too short"
        if (region < 0 || region > 1) return "Invalid region value: $region (must be 0 or 1)"
        return null
    }

    companion object {
        /**
         * Deserialize from JSON string
         */
        fun fromJson(jsonString: String): TapCoreUEConfig? {
            // The default Json setup rejects unknown keys, so an unknown key, malformed JSON or a
            // wrong field type all return null. Missing fields take their defaults.
            return try {
                Json.decodeFromString(serializer(), jsonString)
            } catch (e: Exception) {
                null
            }
        }
    }
}
