/*
 * Exposes TapTapEvent's device, user, event and common-property calls to native Unreal Engine code
 * as JNI-callable static methods that take plain or JSON strings. Each public method logs its
 * entry, checks its arguments and turns JSON text into org.json objects, either through safeToJson
 * or a direct parse. It then calls the matching TapTapEvent method and answers with
 * createSuccessResponse or createErrorResponse, so the native side reads a JSON result instead of
 * catching a Java exception. The object keeps no state of its own, and registerDynamicProperties
 * installs a callback through which TapTapEvent later pulls JSON from native code.
 */
package com.taptap.sdk.core.internal.ue

import android.util.Log
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Unreal Engine Bridge for TapEvent
 *
 * Provides C++ JNI interface for Unreal Engine integration.
 * Public methods are static and return String for JNI compatibility.
 */
object TapEventUEBridge {
  /**
   * Shared tag for both the Log.i trace lines and the TapLogger calls, so filtering logcat on it
   * shows the >>>, <<< and !!! markers of the bridge calls in order.
   */
  private const val TAG = "TapEventUEBridge"

  // MARK: - Helper Methods

  /**
   * Execute an operation with unified error handling
   */
  private inline fun safeExecute(operation: String, block: () -> String): String {
    return try {
      Log.i(TAG, ">>> Executing: $operation")
      val result = block()
      Log.i(TAG, "<<< $operation completed: $result")
      result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! $operation JSON error: ${e.message}")
      TapLogger.loge(TAG, "$operation JSON error: ${e.message}", e)
      createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! $operation error: ${e.message}")
      TapLogger.loge(TAG, "$operation error: ${e.message}", e)
      createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Create a JSON success response
   * @param data Optional data to include in the response
   * @return JSON string with success flag and optional data
   */
  private fun createSuccessResponse(data: Any? = null): String {
    // Every caller in this object passes no data, so the result here is always {"success":true};
    // with data, its string form is placed between quotes as the data value.
    return if (data == null) {
      """{"success":true}"""
    } else {
      """{"success":true,"data":"$data"}"""
    }
  }

  /**
   * Create a JSON error response
   * @param message Error message
   * @return JSON string with success=false and error message
   */
  private fun createErrorResponse(message: String): String {
    // JSONObject.quote escapes quotes, backslashes and control characters such as newlines.
    val escapedMessage = JSONObject.quote(message)
    // quote already adds the surrounding double quotes, so the template inserts it bare; for the
    // message Bad "x" the result is {"success":false,"message":"Bad \"x\""}, which stays valid
    // JSON for the native parser.
    return """{"success":false,"message":$escapedMessage}"""
  }

  /**
   * Parse JSON string to JSONObject
   * @param json JSON string
   * @return JSONObject or null if parsing failed
   */
  private fun safeToJson(json: String): JSONObject? {
    // Used for optional property strings: malformed text such as {a:1 is logged and becomes null
    // instead of throwing, so the calling method goes on without properties rather than reaching
    // its JSONException handler.
    return try {
      JSONObject(json)
    } catch (e: JSONException) {
      TapLogger.loge(TAG, "safeToJson error = $e")
      null
    }
  }

  // MARK: - Public Methods

  /**
   * Initialize device information
   * @param props JSON properties string (optional)
   * @return JSON response
   */
  @JvmStatic
  fun deviceInitialize(props: String?): String {
    // Each public method repeats this try/catch shape so that any Exception raised while parsing
    // or inside TapTapEvent ends as an error JSON string rather than crossing the JNI boundary.
    try {
      Log.i(TAG, ">>> Executing: deviceInitialize")
      // A null props skips parsing entirely and a malformed one becomes null in safeToJson, so
      // both reach deviceInitialize as null properties and the method still returns success.
      val properties = props?.let { safeToJson(it) }
      TapTapEvent.deviceInitialize(properties)
      TapLogger.logi(TAG, "Device initialized")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< deviceInitialize completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! deviceInitialize JSON error: ${e.message}")
      TapLogger.loge(TAG, "deviceInitialize JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! deviceInitialize error: ${e.message}")
      TapLogger.loge(TAG, "deviceInitialize error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Update device information
   * @param props JSON properties string (optional)
   * @return JSON response
   */
  @JvmStatic
  fun deviceUpdate(props: String?): String {
    try {
      Log.i(TAG, ">>> Executing: deviceUpdate")
      // Same input handling as deviceInitialize: absent or unparseable props reach deviceUpdate as
      // null.
      val properties = props?.let { safeToJson(it) }
      TapTapEvent.deviceUpdate(properties)
      TapLogger.logi(TAG, "Device updated")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< deviceUpdate completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! deviceUpdate JSON error: ${e.message}")
      TapLogger.loge(TAG, "deviceUpdate JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! deviceUpdate error: ${e.message}")
      TapLogger.loge(TAG, "deviceUpdate error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Update and report device properties
   * @param props JSON properties string
   * @return JSON response
   */
  @JvmStatic
  fun deviceAdd(props: String?): String {
    try {
      Log.i(TAG, ">>> Executing: deviceAdd")
      // Absent or unparseable props reach deviceAdd as null, with the same success response as a
      // valid object.
      val properties = props?.let { safeToJson(it) }
      TapTapEvent.deviceAdd(properties)
      TapLogger.logi(TAG, "Device properties added")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< deviceAdd completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! deviceAdd JSON error: ${e.message}")
      TapLogger.loge(TAG, "deviceAdd JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! deviceAdd error: ${e.message}")
      TapLogger.loge(TAG, "deviceAdd error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Get the current device ID
   * @return Device ID string
   */
  @JvmStatic
  fun getDeviceId(): String {
    // Unlike the other bridge methods, this returns the raw ID rather than a JSON response; a null
    // ID from TapTapEvent and a thrown exception both come back as the empty string, so the native
    // caller cannot tell these cases apart.
    return try {
      val deviceId = TapTapEvent.getDeviceId() ?: ""
      TapLogger.logi(TAG, "Device ID: $deviceId")
      deviceId
    } catch (e: Exception) {
      TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
      ""
    }
  }

  /**
   * Log device login event
   */
  @JvmStatic
  fun logDeviceLoginEvent(): String {
    try {
      Log.i(TAG, ">>> Executing: logDeviceLoginEvent")
      // Takes no input, so the only failures this method can report are exceptions thrown by
      // TapTapEvent itself.
      TapTapEvent.logDeviceLoginEvent()
      TapLogger.logi(TAG, "Device login event logged")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< logDeviceLoginEvent completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! logDeviceLoginEvent JSON error: ${e.message}")
      TapLogger.loge(TAG, "logDeviceLoginEvent JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! logDeviceLoginEvent error: ${e.message}")
      TapLogger.loge(TAG, "logDeviceLoginEvent error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Initialize user with properties
   * @param props JSON properties string (optional)
   * @return JSON response
   */
  @JvmStatic
  fun userInitialize(props: String?): String {
    try {
      Log.i(TAG, ">>> Executing: userInitialize")
      // Absent or unparseable props reach userInitialize as null properties, and the method still
      // returns success.
      val properties = props?.let { safeToJson(it) }
      TapTapEvent.userInitialize(properties)
      TapLogger.logi(TAG, "User initialized")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< userInitialize completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! userInitialize JSON error: ${e.message}")
      TapLogger.loge(TAG, "userInitialize JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! userInitialize error: ${e.message}")
      TapLogger.loge(TAG, "userInitialize error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Update user properties
   * @param props JSON properties string (optional)
   * @return JSON response
   */
  @JvmStatic
  fun userUpdate(props: String?): String {
    try {
      Log.i(TAG, ">>> Executing: userUpdate")
      // Same handling as userInitialize: null or malformed props become null before userUpdate is
      // called.
      val properties = props?.let { safeToJson(it) }
      TapTapEvent.userUpdate(properties)
      TapLogger.logi(TAG, "User updated")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< userUpdate completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! userUpdate JSON error: ${e.message}")
      TapLogger.loge(TAG, "userUpdate JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! userUpdate error: ${e.message}")
      TapLogger.loge(TAG, "userUpdate error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Clear the current user
   */
  @JvmStatic
  fun clearUser(): String {
    try {
      Log.i(TAG, ">>> Executing: clearUser")
      // No arguments to check; the result reflects only whether TapTapEvent.clearUser threw.
      TapTapEvent.clearUser()
      TapLogger.logi(TAG, "User cleared")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< clearUser completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! clearUser JSON error: ${e.message}")
      TapLogger.loge(TAG, "clearUser JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! clearUser error: ${e.message}")
      TapLogger.loge(TAG, "clearUser error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Set user ID
   * @param userId User ID string
   * @return JSON response
   */
  @JvmStatic
  fun setUserID(userId: String): String {
    try {
      Log.i(TAG, ">>> Executing: setUserID")
      // Only the empty string is refused; a whitespace-only ID such as " " passes isEmpty and is
      // forwarded, unlike setOAID, which refuses blank values.
      val result = if (userId.isEmpty()) {
        createErrorResponse("UserId is empty")
      } else {
        TapTapEvent.setUserId(userId)
        TapLogger.logi(TAG, "User ID set: $userId")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< setUserID completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! setUserID JSON error: ${e.message}")
      TapLogger.loge(TAG, "setUserID JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! setUserID error: ${e.message}")
      TapLogger.loge(TAG, "setUserID error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Set user ID with properties
   * @param userId User ID string
   * @param props JSON properties string
   * @return JSON response
   */
  @JvmStatic
  fun setUserID(userId: String, props: String): String {
    // This overload shares its name with the single-argument one and differs only in its
    // parameters, so native code picks it by the JNI signature that takes two Strings.
    try {
      Log.i(TAG, ">>> Executing: setUserID")
      val result = if (userId.isEmpty()) {
        createErrorResponse("UserId is empty")
      } else {
        // props cannot be null here, yet malformed text still becomes null in safeToJson, and
        // setUserId then receives the ID without properties.
        val properties = safeToJson(props)
        TapTapEvent.setUserId(userId, properties)
        TapLogger.logi(TAG, "User ID set with properties: $userId")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< setUserID completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! setUserID JSON error: ${e.message}")
      TapLogger.loge(TAG, "setUserID JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! setUserID error: ${e.message}")
      TapLogger.loge(TAG, "setUserID error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Set user OAID
   * @param oaid OAID string
   * @return JSON response
   */
  @JvmStatic
  fun setOAID(oaid: String?): String {
    try {
      Log.i(TAG, ">>> Executing: setOAID")
      // isNullOrBlank refuses null, "" and whitespace-only values alike, and its contract lets the
      // compiler treat oaid as non-null in the else branch.
      val result = if (oaid.isNullOrBlank()) {
        createErrorResponse("OAID is empty")
      } else {
        TapTapEvent.setOAID(oaid)
        TapLogger.logi(TAG, "OAID set: $oaid")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< setOAID completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! setOAID JSON error: ${e.message}")
      TapLogger.loge(TAG, "setOAID JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! setOAID error: ${e.message}")
      TapLogger.loge(TAG, "setOAID error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Add user properties
   * @param props JSON properties string
   * @return JSON response
   */
  @JvmStatic
  fun userAdd(props: String?): String {
    try {
      Log.i(TAG, ">>> Executing: userAdd")
      // Null or malformed props reach userAdd as null properties rather than producing an error
      // response.
      val properties = props?.let { safeToJson(it) }
      TapTapEvent.userAdd(properties)
      TapLogger.logi(TAG, "User properties added")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< userAdd completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! userAdd JSON error: ${e.message}")
      TapLogger.loge(TAG, "userAdd JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! userAdd error: ${e.message}")
      TapLogger.loge(TAG, "userAdd error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Log a purchase event
   * @param orderJson JSON string containing: {orderId, productName, amount, currencyType?, paymentMethod?, properties?}
   * @return JSON response with success status
   */
  @JvmStatic
  fun logPurchasedEvent(orderJson: String?): String {
    try {
      Log.i(TAG, ">>> Executing: logPurchasedEvent")
      // A null or blank order string is refused before any parsing; any other text is parsed by
      // the JSONObject constructor, which throws on malformed JSON, and that failure is answered
      // by the JSONException handler below.
      val result = if (orderJson.isNullOrBlank()) {
        createErrorResponse("Order JSON is empty")
      } else {
        val obj = JSONObject(orderJson)
        // optString returns "" for a missing key, so a missing orderId or productName is caught by
        // the blank checks below rather than failing here.
        val orderId = obj.optString("orderId")
        val productName = obj.optString("productName")
        // The -1 fallback marks a missing amount so the check below can refuse it; org.json
        // coerces a numeric string such as "600" to 600.
        val amount = obj.optLong("amount", -1L)
        val currencyType = obj.optString("currencyType")
        val paymentMethod = obj.optString("paymentMethod")
        // With a null fallback, a missing key gives null and no properties are parsed; if
        // properties holds a nested object, optString returns its JSON text, which safeToJson then
        // parses back into an object.
        val propertiesStr = obj.optString("properties", null)

        // The checks run in order and the first failure wins: {"productName":"Gem","amount":600}
        // reports OrderID is empty, while {"orderId":"A1","productName":"Gem"} passes both name
        // checks and fails on the -1 amount. Zero is an accepted amount.
        when {
          orderId.isBlank() -> createErrorResponse("OrderID is empty")
          productName.isBlank() -> createErrorResponse("ProductName is empty")
          amount < 0 -> createErrorResponse("Amount is negative or missing")
          else -> {
            val propertiesObj = propertiesStr?.let { safeToJson(it) }
            // currencyType and paymentMethod are passed on as read, so they are empty strings when
            // absent, and propertiesObj is null when properties is missing or unparseable.
            val purchasedEvent = TapTapPurchasedEvent(orderId, productName, amount, currencyType, paymentMethod, propertiesObj)
            TapTapEvent.logPurchasedEvent(purchasedEvent)

            TapLogger.logi(TAG, "Purchase event logged: $orderId, $productName, $amount")
            createSuccessResponse()
          }
        }
      }
      Log.i(TAG, "<<< logPurchasedEvent completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! logPurchasedEvent JSON error: ${e.message}")
      TapLogger.loge(TAG, "logPurchasedEvent JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! logPurchasedEvent error: ${e.message}")
      TapLogger.loge(TAG, "logPurchasedEvent error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Log an event
   * @param eventName Event name
   * @param props JSON properties string (optional)
   * @return JSON response
   */
  @JvmStatic
  fun logEvent(eventName: String, props: String?): String {
    try {
      Log.i(TAG, ">>> Executing: logEvent")
      // Blank names, including whitespace-only ones, are refused before any properties are parsed.
      val result = if (eventName.isBlank()) {
        createErrorResponse("Event name is empty")
      } else {
        // Null or malformed props are forwarded to logEvent as null, so the event is still logged
        // without properties.
        val properties = props?.let { safeToJson(it) }
        TapTapEvent.logEvent(eventName, properties)
        TapLogger.logi(TAG, "Event logged: $eventName")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< logEvent completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! logEvent JSON error: ${e.message}")
      TapLogger.loge(TAG, "logEvent JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! logEvent error: ${e.message}")
      TapLogger.loge(TAG, "logEvent error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Add common properties (JSON format)
   * @param properties JSON properties string
   * @return JSON response
   */
  @JvmStatic
  fun addCommonProperties(properties: String?): String {
    try {
      Log.i(TAG, ">>> Executing: addCommonProperties")
      // Unlike the other property-taking methods, this one checks safeToJson's result, so a null
      // or malformed string gives an error response instead of being forwarded as null.
      val props = properties?.let { safeToJson(it) }
      val result = if (props == null) {
        createErrorResponse("Invalid properties JSON")
      } else {
        TapTapEvent.addCommon(props)
        TapLogger.logi(TAG, "Common properties added")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< addCommonProperties completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! addCommonProperties JSON error: ${e.message}")
      TapLogger.loge(TAG, "addCommonProperties JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! addCommonProperties error: ${e.message}")
      TapLogger.loge(TAG, "addCommonProperties error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Add single common property
   * @param key Property key
   * @param value Property value
   * @return JSON response
   */
  @JvmStatic
  fun addCommonProperty(key: String?, value: String?): String {
    try {
      Log.i(TAG, ">>> Executing: addCommonProperty")
      // The key must contain a non-whitespace character, while only null is refused for value; an
      // empty string value is forwarded to addCommon as it is.
      val result = if (key.isNullOrBlank()) {
        createErrorResponse("Key is empty")
      } else if (value == null) {
        createErrorResponse("Value is null")
      } else {
        TapTapEvent.addCommon(key, value)
        TapLogger.logi(TAG, "Common property added: $key = $value")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< addCommonProperty completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! addCommonProperty JSON error: ${e.message}")
      TapLogger.loge(TAG, "addCommonProperty JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! addCommonProperty error: ${e.message}")
      TapLogger.loge(TAG, "addCommonProperty error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Clear all common properties
   * @return JSON response
   */
  @JvmStatic
  fun clearAllCommonProperties(): String {
    try {
      Log.i(TAG, ">>> Executing: clearAllCommonProperties")
      // No arguments to check; the result reflects only whether
      // TapTapEvent.clearAllCommonProperties threw.
      TapTapEvent.clearAllCommonProperties()
      TapLogger.logi(TAG, "All common properties cleared")
      val result = createSuccessResponse()
      Log.i(TAG, "<<< clearAllCommonProperties completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! clearAllCommonProperties JSON error: ${e.message}")
      TapLogger.loge(TAG, "clearAllCommonProperties JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! clearAllCommonProperties error: ${e.message}")
      TapLogger.loge(TAG, "clearAllCommonProperties error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Clear specified common properties
   * @param keysJson JSON array of keys as string, e.g. ["key1","key2"]
   * @return JSON response
   */
  @JvmStatic
  fun clearCommonProperties(keysJson: String?): String {
    try {
      Log.i(TAG, ">>> Executing: clearCommonProperties")
      // Null or blank input is refused, but "[]" is not blank, so it passes, clears zero keys and
      // still returns success.
      val result = if (keysJson.isNullOrBlank()) {
        createErrorResponse("Keys JSON is empty")
      } else {
        // Parse JSON string to array
        val jsonArray = JSONArray(keysJson)
        // When keysJson is not an array, for example {"a":1}, the JSONArray constructor throws a
        // JSONException, which is reported as a parse error before any key is cleared.
        val keys = mutableListOf<String>()
        // Each element is read with getString; for ["level","vip"] the loop collects two keys, and
        // an element that cannot be read as a string throws a JSONException.
        for (i in 0 until jsonArray.length()) {
          keys.add(jsonArray.getString(i))
        }

        // The spread operator passes the collected keys as the vararg list, so a single call
        // removes all of them.
        TapTapEvent.clearCommonProperties(*keys.toTypedArray())
        TapLogger.logi(TAG, "Common properties cleared: ${keys.size} keys")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< clearCommonProperties completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! clearCommonProperties JSON error: ${e.message}")
      TapLogger.loge(TAG, "clearCommonProperties JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! clearCommonProperties error: ${e.message}")
      TapLogger.loge(TAG, "clearCommonProperties error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Clear single common property
   * @param key Property key
   * @return JSON response
   */
  @JvmStatic
  fun clearCommonProperty(key: String?): String {
    try {
      Log.i(TAG, ">>> Executing: clearCommonProperty")
      // Blank keys are refused first; a valid key is then passed to the same vararg
      // clearCommonProperties as a list of one.
      val result = if (key.isNullOrBlank()) {
        createErrorResponse("Key is empty")
      } else {
        TapTapEvent.clearCommonProperties(key)
        TapLogger.logi(TAG, "Common property cleared: $key")
        createSuccessResponse()
      }
      Log.i(TAG, "<<< clearCommonProperty completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! clearCommonProperty JSON error: ${e.message}")
      TapLogger.loge(TAG, "clearCommonProperty JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! clearCommonProperty error: ${e.message}")
      TapLogger.loge(TAG, "clearCommonProperty error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }

  /**
   * Register dynamic properties callback
   * When called, this will register a callback that forwards to C++
   * C++ will receive getDynamicProperties calls and return properties as JSON string
   * @return JSON response
   */
  @JvmStatic
  fun registerDynamicProperties(): String {
    try {
      Log.i(TAG, ">>> Executing: registerDynamicProperties")
      // Registering the anonymous object is all this method does; native code is not contacted
      // until TapTapEvent invokes getDynamicProperties on it.
      TapTapEvent.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
        override fun getDynamicProperties(): JSONObject? {
          return try {
            // Native code is asked for the current properties on each invocation; any failure,
            // including a null string or text that is not a JSON object, is logged and yields null
            // instead of propagating into TapTapEvent.
            val propertiesJson = EngineBridgeCallbackProxy.nativeGetDynamicProperties()
            TapLogger.logi(TAG, "getDynamicProperties from C++: $propertiesJson")
            JSONObject(propertiesJson)
          } catch (e: Exception) {
            TapLogger.loge(TAG, "getDynamicProperties error: ${e.message}")
            null
          }
        }
      })
      TapLogger.logi(TAG, "registerDynamicProperties registered successfully")
      // Success here means only that the callback was registered, not that native code will return
      // valid JSON when it is asked.
      val result = createSuccessResponse()
      Log.i(TAG, "<<< registerDynamicProperties completed: $result")
      return result
    } catch (e: JSONException) {
      Log.i(TAG, "!!! registerDynamicProperties JSON error: ${e.message}")
      TapLogger.loge(TAG, "registerDynamicProperties JSON error: ${e.message}", e)
      return createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      Log.i(TAG, "!!! registerDynamicProperties error: ${e.message}")
      TapLogger.loge(TAG, "registerDynamicProperties error: ${e.message}", e)
      return createErrorResponse("Error: ${e.message}")
    }
  }
}
