package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

/** 账号密码登录的请求体。 */
data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
)
