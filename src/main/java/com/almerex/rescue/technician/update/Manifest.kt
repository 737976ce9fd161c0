/*
 * Gson maps the update manifest; an absent JSON key leaves its UpdateInfo null.
 */
package com.almerex.rescue.technician.update

import com.google.gson.annotations.SerializedName

internal data class Manifest(
    @SerializedName("technician") val technician: UpdateInfo? = null,
    @SerializedName("dispatcher") val dispatcher: UpdateInfo? = null,
)
