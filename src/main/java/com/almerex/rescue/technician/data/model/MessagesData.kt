/*
 * Holds a list of TechMessage items with a total and a day window that defaults to seven.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class MessagesData(
    val items: List<TechMessage> = emptyList(),
    val total: Int = 0,
    @SerializedName("window_days")
    val windowDays: Int = 7
)
