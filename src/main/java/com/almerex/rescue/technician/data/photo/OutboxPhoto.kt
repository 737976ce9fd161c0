/*
 * Data record for one queued file, holding its order and photo type, optional location and capture
 * details, and counters for attempts, last attempt time and last error.
 */
package com.almerex.rescue.technician.data.photo

import java.io.File

/**
 * Only durationSec has a default (null), so callers may omit it; every other field, nullable or
 * not, must be passed explicitly.
 */
data class OutboxPhoto(
    val id: String,
    val file: File,
    val kind: String,
    val orderNo: String,
    val photoType: String,
    val photoTypeName: String,
    val photoKey: String?,
    val lat: Double?,
    val lng: Double?,
    val address: String?,
    val captureSource: String?,
    val queuedAt: Long,
    val attempts: Int,
    val lastAttemptAt: Long?,
    val lastError: String?,
    val durationSec: Int? = null
)
