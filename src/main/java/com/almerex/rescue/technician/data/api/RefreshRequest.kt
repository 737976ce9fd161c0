/*
 * Request body that carries a non-null refresh token under the refresh_token JSON key.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class RefreshRequest(@SerializedName("refresh_token") val refreshToken: String)
