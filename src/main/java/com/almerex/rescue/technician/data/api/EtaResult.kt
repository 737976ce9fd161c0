/*
 * Gson model for an ETA: whole minutes plus two timestamps kept as raw, unparsed strings, all
 * nullable.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class EtaResult(
    @SerializedName("eta_minutes") val etaMinutes: Int? = null,
    @SerializedName("eta_at") val etaAt: String? = null,
    @SerializedName("eta_set_at") val etaSetAt: String? = null,
)
