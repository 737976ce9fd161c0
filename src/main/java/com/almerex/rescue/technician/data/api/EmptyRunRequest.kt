/*
 * Gson request body for reporting an empty run, with each property mapped to a snake_case JSON
 * key; emptyRunType falls back to "onsite" when not given, and every other field is an optional
 * nullable value.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class EmptyRunRequest(
    @SerializedName("empty_run_type") val emptyRunType: String = "onsite",
    @SerializedName("reason_code") val reasonCode: String? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("client_at") val clientAt: String? = null,
)
