/*
 * Holds a key, a name and a step that defaults to 1.
 */
package com.almerex.rescue.technician.data.model

data class MissingPhoto(
    val key: String = "",
    val name: String = "",
    val step: Int = 1
)
