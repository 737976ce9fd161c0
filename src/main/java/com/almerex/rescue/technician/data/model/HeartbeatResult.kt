/*
 * Holds the heartbeat reply as two nullable strings, either null when its key is absent.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class HeartbeatResult(
    @SerializedName("online_status")
    val onlineStatus: String? = null,
    @SerializedName("last_position_at")
    val lastPositionAt: String? = null
)
