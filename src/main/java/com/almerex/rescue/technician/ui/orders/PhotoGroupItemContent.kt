/*
 * Draws one photo thumbnail with delete and tap handlers for a lazy list, looking the photo up by
 * index in the list it was given.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.almerex.rescue.technician.data.model.OrderPhoto

internal class PhotoGroupItemContent(
    private val items: List<OrderPhoto>,
    private val onRemove: (OrderPhoto) -> Unit,
    private val onTap: (OrderPhoto) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val photo      = items[index]
        // Each callback is remembered with both the handler and the photo as keys, so recomposing
        // with the same pair reuses the same lambda rather than making a new one.
        val onRemoveCb = remember(onRemove, photo) { { onRemove(photo) } }
        val onTapCb    = remember(onTap,    photo) { { onTap(photo) } }
        PhotoThumbWithDelete(
            photo    = photo,
            onRemove = onRemoveCb,
            onTap    = onTapCb,
        )
    }
}
