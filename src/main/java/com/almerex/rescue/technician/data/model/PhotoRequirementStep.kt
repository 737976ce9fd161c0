/*
 * Groups photo requirement items under one step number, which defaults to 1 as each item's step
 * does.
 */
package com.almerex.rescue.technician.data.model

data class PhotoRequirementStep(
    val step: Int = 1,
    val items: List<PhotoRequirementItem> = emptyList()
)
