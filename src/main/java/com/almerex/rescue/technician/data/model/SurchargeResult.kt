/*
 * Gson maps snake_case surcharge keys here; amount defaults 0.0, items empty, and only the note is
 * nullable.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class SurchargeResult(
    @SerializedName("surcharge_amount")
    val surchargeAmount: Double = 0.0,
    @SerializedName("surcharge_items")
    val surchargeItems: List<OrderSurchargeItem> = emptyList(),
    @SerializedName("surcharge_note")
    val surchargeNote: String? = null
)
