/*
 * Holds workflow flags and limits that Gson reads from snake_case JSON keys, mapped to Kotlin
 * properties through SerializedName.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and keys missing
 * from the JSON keep these values: owner signing and destination confirmation are on, and most
 * other flags are off.
 */
data class FlowProfile(
    @SerializedName("cash_notice")
    val cashNotice: Boolean = false,
    @SerializedName("video_note")
    val videoNote: Boolean = false,
    @SerializedName("toll_split")
    val tollSplit: Boolean = false,
    @SerializedName("extra_mileage")
    val extraMileage: Boolean = false,
    @SerializedName("site_condition")
    val siteCondition: String = "optional",
    @SerializedName("owner_sign_at_arrive")
    val ownerSignAtArrive: Boolean = true,
    @SerializedName("destination_confirm")
    val destinationConfirm: Boolean = true,
    @SerializedName("min_arrive_after_depart_minutes")
    val minArriveAfterDepartMinutes: Int = 0,
    @SerializedName("wheel_photo_required")
    val wheelPhotoRequired: Boolean = false
)
