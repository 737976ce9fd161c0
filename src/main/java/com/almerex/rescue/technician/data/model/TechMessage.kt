/*
 * Describes one technician message as parsed from JSON by Gson, mapping snake_case keys to
 * camelCase properties.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys absent from the JSON keep these values, and level starts
 * as "info".
 */
data class TechMessage(
    val id: String = "",
    val kind: String = "",
    val level: String = "info",
    val title: String = "",
    val text: String = "",
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)
