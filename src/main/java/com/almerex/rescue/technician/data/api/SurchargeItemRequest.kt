/*
 * One surcharge line in a surcharge body: a required code and amount, plus an optional name.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class SurchargeItemRequest(
    @SerializedName("code")   val code: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("name")   val name: String? = null
)
