/*
 * Request body that carries one required ETA, in whole minutes, under eta_minutes.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class EtaRequest(@SerializedName("eta_minutes") val etaMinutes: Int)
