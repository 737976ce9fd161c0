/*
 * Describes one required or optional photo: its key and name, the step it belongs to, a back flag
 * with a linked back key, a sample URL, a remark and upload state. Gson maps the snake_case JSON
 * names through the annotations.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class PhotoRequirementItem(
    val key: String = "",
    val name: String = "",
    val step: Int = 1,
    @SerializedName("is_required") val isRequired: Boolean = false,
    @SerializedName("is_back") val isBack: Boolean = false,
    @SerializedName("back_key") val backKey: String? = null,
    @SerializedName("sample_url") val sampleUrl: String? = null,
    val remark: String? = null,
    @SerializedName("no_modify") val noModify: Boolean = false,
    val serial: Int = 0,
    val uploaded: Boolean = false,
    val enforced: Boolean = false
)
