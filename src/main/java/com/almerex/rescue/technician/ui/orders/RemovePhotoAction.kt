/*
 * Zero-argument callback that hands its stored photo to onRemove when invoked.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.OrderPhoto

class RemovePhotoAction(
    private val onRemove: (OrderPhoto) -> Unit,
    private val photo: OrderPhoto,
) : () -> Unit {
    override operator fun invoke() = onRemove(photo)
}
