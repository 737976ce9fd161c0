/*
 * Heading plus a tappable "add photo" chip for one step of an order. It holds no photo state and
 * only calls onOpenPhotos, so the caller opens the photo screen.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.ui.theme.primary
import com.almerex.rescue.technician.ui.theme.primaryTint

@Composable
internal fun StepPhotoSection(
    title: String,
    onOpenPhotos: () -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, fontWeight = FontWeight.Medium, fontSize = 15.sp)
        // Modifier order matters here. The top padding comes before background, so the gap stays
        // untinted. clickable follows background, so the ripple fills the tinted shape. The last
        // padding sits inside both, so the whole chip, inner margins included, can be tapped.
        Row(
            Modifier.padding(top = 4.dp).background(primaryTint, RoundedCornerShape(10.dp))
                .clickable { onOpenPhotos() }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the text beside the icon already names the action.
            Icon(Icons.Outlined.Image, null, tint = primary)
            Spacer(Modifier.width(6.dp))
            Text("添加照片", color = primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
