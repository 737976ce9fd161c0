/*
 * Maps the login reply: access token, optional refresh token, expiry number, and a nested
 * Technician built with defaults.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Long = 0,
    val technician: Technician = Technician()
)
