/*
 * Maps a list index to the key of the photo at that index; an index outside items throws.
 */
package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.OrderPhoto

class PhotoGroupKeyAt(
    private val key: (OrderPhoto) -> Any,
    private val items: List<OrderPhoto>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
