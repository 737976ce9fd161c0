package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.almerex.rescue.technician.data.api.PhotoUrls
import com.almerex.rescue.technician.data.model.OrderPhoto
import com.almerex.rescue.technician.ui.theme.dividerColor

/**
 * 一张已上传照片的缩略图：点图片走 [onTap]（查看/替换等由调用方决定），右上角的 × 走 [onRemove]。
 */
@Composable
fun PhotoThumbWithDelete(photo: OrderPhoto, onRemove: () -> Unit, onTap: () -> Unit) {
    Box(Modifier.size(76.dp)) {
        AsyncImage(
            model = PhotoUrls.thumb(photo),
            contentDescription = photo.photoTypeName,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(dividerColor)
                .clickable(onClick = onTap),
        )
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .size(20.dp)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "删除", tint = Color.White, modifier = Modifier.size(14.dp))
        }
    }
}
