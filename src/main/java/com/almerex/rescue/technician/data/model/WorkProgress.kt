/*
 * Holds work progress parsed by Gson: the current node, its index out of a total, a cancelled flag
 * and the node list.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * With no JSON values, index is -1, total is 0 and nodes is empty.
 */
data class WorkProgress(
    val node: String? = null,
    @SerializedName("node_name") val nodeName: String? = null,
    val index: Int = -1,
    val total: Int = 0,
    val cancelled: Boolean = false,
    val nodes: List<WorkNodeItem> = emptyList()
)
