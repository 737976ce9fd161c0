/*
 * Gson-mapped settlement outcome: type code, display name, amount, and timestamp strings for
 * settled or skipped; every field is nullable, so callers handle absence.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class SettleResult(
    @SerializedName("settlement_type")
    val settlementType: String? = null,
    @SerializedName("settlement_type_name")
    val settlementTypeName: String? = null,
    @SerializedName("settle_amount")
    val settleAmount: Double? = null,
    @SerializedName("settled_at")
    val settledAt: String? = null,
    @SerializedName("settle_skipped_at")
    val settleSkippedAt: String? = null
)
