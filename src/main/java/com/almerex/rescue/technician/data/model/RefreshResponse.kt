/*
 * Gson maps snake_case token keys here; only refreshToken is nullable, expiresIn defaults zero.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class RefreshResponse(
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Long = 0
)
