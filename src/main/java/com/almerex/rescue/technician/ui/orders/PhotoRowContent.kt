/*
 * Fills a lazy row with one thumbnail for each visible photo. Tapping a thumbnail writes that
 * photo into the shared actionFor state for observers to react to, and its delete control passes
 * the photo to onDelete.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.almerex.rescue.technician.data.model.OrderPhoto

class PhotoRowContent(
    private val visiblePhotos: List<OrderPhoto>,
    private val onDelete: (OrderPhoto) -> Unit,
    private val actionFor: MutableState<OrderPhoto?>,
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyRow: LazyListScope) {
        with(lazyRow) {
            // Lazy list keys must be unique, so two photos with the same id would make the row
            // fail.
            items(visiblePhotos, key = { it.id }) { photo ->
                val onDeleteClick = remember(onDelete, photo) { { onDelete(photo) } }
                val onActionClick = remember(photo) { { actionFor.value = photo } }
                PhotoThumbWithDelete(
                    photo = photo,
                    onRemove = onDeleteClick,
                    onTap = onActionClick,
                )
            }
        }
    }
}
