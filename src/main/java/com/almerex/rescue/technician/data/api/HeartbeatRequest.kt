/*
 * Gson body for a heartbeat that carries an optional position, speed, integer heading, busy flag
 * and status string; every field is nullable and defaults to null.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class HeartbeatRequest(
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
    @SerializedName("speed") val speed: Double? = null,
    @SerializedName("heading") val heading: Int? = null,
    @SerializedName("busy") val busy: Boolean? = null,
    @SerializedName("status") val status: String? = null,
)
