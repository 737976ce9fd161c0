/*
 * Body for reporting surcharges: a list of items, empty by default, and an optional note.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class SurchargeRequest(
    @SerializedName("items") val items: List<SurchargeItemRequest> = emptyList(),
    @SerializedName("note")  val note: String? = null
)
