/*
 * JSON body for a settle call: Gson writes each field under its annotated key, with amount and
 * remark defaulting to null and skip to false.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class SettleRequest(
    @SerializedName("settlement_type") val settlementType: String,
    @SerializedName("amount")          val amount: Double? = null,
    @SerializedName("skip")            val skip: Boolean = false,
    @SerializedName("remark")          val remark: String? = null
)
