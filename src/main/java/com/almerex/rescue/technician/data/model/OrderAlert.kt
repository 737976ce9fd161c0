/*
 * Describes one order alert whose level defaults to info, while field, old and new may be null.
 */
package com.almerex.rescue.technician.data.model

data class OrderAlert(
    val kind: String = "",
    val level: String = "info",
    val text: String = "",
    val field: String? = null,
    val old: String? = null,
    val new: String? = null
)
