/*
 * Defines the JSON body for reporting a work event; only event is required, and every other field
 * defaults to null.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class WorkEventRequest(
    @SerializedName("event") val event: String,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("speed") val speed: Double? = null,
    @SerializedName("heading") val heading: Int? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("photos") val photos: List<String>? = null,
    @SerializedName("client_at") val clientAt: String? = null,
    @SerializedName("reason_code") val reasonCode: String? = null,
    @SerializedName("plate_confirmed") val plateConfirmed: Boolean? = null,
)
