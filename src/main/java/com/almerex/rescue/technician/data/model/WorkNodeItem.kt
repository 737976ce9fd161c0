/*
 * One entry in a work node list: node code, display name, done and current flags.
 */
package com.almerex.rescue.technician.data.model

data class WorkNodeItem(
    val node: String = "",
    val name: String = "",
    val done: Boolean = false,
    val current: Boolean = false
)
