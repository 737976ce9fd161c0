package com.almerex.rescue.technician.data.api

import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.data.model.OrderPhoto

/** Resolve a photo's relative storage path to a full URL. */
object PhotoUrls {
    fun absolute(url: String?): String = AppConfig.absoluteUrl(url).orEmpty()

    /**
     * Uses the thumbnail path when present, otherwise the full photo path.
     */
    fun thumb(photo: OrderPhoto): String = absolute(photo.thumbnailUrl ?: photo.url)
}
