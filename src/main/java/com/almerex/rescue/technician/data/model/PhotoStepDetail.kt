/*
 * Carries one step's photo progress from JSON: required and completed counts plus its missing
 * entries. step defaults to 1.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class PhotoStepDetail(
    val step: Int = 1,
    @SerializedName("required_total") val requiredTotal: Int = 0,
    @SerializedName("required_done") val requiredDone: Int = 0,
    val missing: List<MissingPhoto> = emptyList()
)
