/*
 * Describes whether an order's status can be written back to the named platform, as read from JSON
 * by Gson.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * statusWritable is the only non-null field and defaults to false; writableStatuses may be null as
 * well as empty.
 */
data class OrderWriteback(
    @SerializedName("platform_name") val platformName: String? = null,
    @SerializedName("status_writable") val statusWritable: Boolean = false,
    @SerializedName("writable_statuses") val writableStatuses: List<String>? = null,
    @SerializedName("status_authority") val statusAuthority: String? = null,
    @SerializedName("status_authority_label") val statusAuthorityLabel: String? = null,
    @SerializedName("hint") val hint: String? = null,
)
