/*
 * Key function that identifies each photo by its id.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.OrderPhoto

object PhotoGroupKey : (OrderPhoto) -> Any {
    override operator fun invoke(photo: OrderPhoto): Any = photo.id
}
