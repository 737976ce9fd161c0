package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

/** 填写联络结果的请求体。 */
data class ContactLogRequest(
    @SerializedName("note") val note: String,
)
