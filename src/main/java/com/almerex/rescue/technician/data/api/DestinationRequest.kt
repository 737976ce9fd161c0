package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

/** 目的地请求。address 必填；lat/lng 默认不传。 */
data class DestinationRequest(
    @SerializedName("address") val address: String,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null,
)
