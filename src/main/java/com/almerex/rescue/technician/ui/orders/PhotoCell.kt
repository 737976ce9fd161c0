/*
 * One cell of the photo grid: the Free object, or an Item wrapping a photo requirement.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.PhotoRequirementItem

/** 照片网格中的一格。 */
internal sealed class PhotoCell {
    object Free : PhotoCell()
    data class Item(val req: PhotoRequirementItem) : PhotoCell()
}
