package com.taptap.sdk.core

import org.json.JSONObject

/**
 * A purchase; amount is in the currency's smallest unit.
 */
class TapTapPurchasedEvent(
    val orderId: String,
    val productName: String,
    val amount: Long,
    val currencyType: String,
    val paymentMethod: String,
    val properties: JSONObject?
)
