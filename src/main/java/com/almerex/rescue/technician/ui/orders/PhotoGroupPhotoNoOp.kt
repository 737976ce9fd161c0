/*
 * Shared photo callback that ignores the photo it receives.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.OrderPhoto

object PhotoGroupPhotoNoOp : (OrderPhoto) -> Unit {
    override operator fun invoke(photo: OrderPhoto) {}
}
