/*
 * Zero-argument callback that hands its stored photo to onTap when invoked.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.OrderPhoto

class TapPhotoAction(
    private val onTap: (OrderPhoto) -> Unit,
    private val photo: OrderPhoto,
) : () -> Unit {
    override operator fun invoke() = onTap(photo)
}
