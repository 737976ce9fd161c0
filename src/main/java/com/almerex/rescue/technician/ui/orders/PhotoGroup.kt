package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.almerex.rescue.technician.data.model.OrderPhoto
import com.almerex.rescue.technician.data.model.PhotoRequirementItem
import androidx.compose.ui.unit.dp

/**
 * 一个必传项的照片行：该项已传的缩略图（点图走 [onTap]，× 走 [onRemove]），末尾是「添加」格。
 * [locked] 时添加格只报告锁定（[onLockedTap]），[uploading] 时添加格变淡。
 */
@Composable
internal fun PhotoGroup(
    item: PhotoRequirementItem,
    photos: List<OrderPhoto>,
    uploading: Boolean,
    locked: Boolean,
    onAddMore: (PhotoRequirementItem) -> Unit,
    onRemove: (OrderPhoto) -> Unit,
    onTap: (OrderPhoto) -> Unit = PhotoGroupPhotoNoOp,
    onLockedTap: () -> Unit = PhotoGroupNoOp,
) {
    val content = remember(photos, onRemove, onTap) { PhotoGroupItemContent(photos, onRemove, onTap) }
    val addMore = remember(locked, onLockedTap, onAddMore, item, uploading) {
        PhotoGroupAddMore(locked, onLockedTap, onAddMore, item, uploading)
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(
            count = photos.size,
            key = PhotoGroupKeyAt(PhotoGroupKey, photos),
            contentType = PhotoGroupContentType({ "photo" }, photos),
        ) { index -> with(content) { Item(index) } }
        item(key = "add", contentType = "add") { addMore(this) }
    }
}
