/*
 * Lazy-list item content that draws one add-more cell for a photo requirement. A click calls
 * onLockedTap when the group is locked; otherwise it passes the item to onAddMore.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.almerex.rescue.technician.data.model.PhotoRequirementItem

class PhotoGroupAddMore(
    private val locked: Boolean,
    private val onLockedTap: () -> Unit,
    private val onAddMore: (PhotoRequirementItem) -> Unit,
    private val item: PhotoRequirementItem,
    private val uploading: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // A locked group reports the lock instead of adding more photos.
            val addMoreClick = remember(locked, onLockedTap, onAddMore, item) {
                { if (locked) onLockedTap() else onAddMore(item) }
            }
            // While uploading, the cell is disabled; the locked check happens only inside the
            // click.
            AddMoreCell(onClick = addMoreClick, enabled = !uploading)
        }
    }
}
