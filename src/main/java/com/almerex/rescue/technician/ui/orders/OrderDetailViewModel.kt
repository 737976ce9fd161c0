package com.almerex.rescue.technician.ui.orders

/**
 * 48L makes the product Long: 48 × 1024 × 1024 = 50,331,648 bytes.
 */
private const val VIDEO_MAX_BYTES = 48L * 1024 * 1024 // 48MB
