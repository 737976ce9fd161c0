/*
 * Gson maps the snake_case contact keys onto these nullable camelCase fields, and a key missing
 * from the JSON leaves its field null.
 */
package com.almerex.rescue.technician.data.api

import com.google.gson.annotations.SerializedName

data class ContactLogResult(
    @SerializedName("contact_note") val contactNote: String? = null,
    @SerializedName("contact_at") val contactAt: String? = null,
    @SerializedName("contact_by") val contactBy: String? = null,
)
