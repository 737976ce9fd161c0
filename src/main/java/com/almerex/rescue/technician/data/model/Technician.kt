/*
 * Carries a technician's profile and order counters, read from snake_case JSON through
 * SerializedName mappings.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults on every parameter give a no-arg constructor, so missing keys leave status "offline",
 * allowAggregate false and the counts at zero.
 */
data class Technician(
    @SerializedName("personnel_id") val personnelId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val username: String = "",
    val name: String = "",
    val phone: String? = null,
    val avatar: String = "",
    val status: String = "offline",
    @SerializedName("allow_aggregate") val allowAggregate: Boolean = false,
    val level: String? = null,
    val rating: Double? = null,
    @SerializedName("total_orders") val totalOrders: Int = 0,
    @SerializedName("completed_orders") val completedOrders: Int = 0,
)
