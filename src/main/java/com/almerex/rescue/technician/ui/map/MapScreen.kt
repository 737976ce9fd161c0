/*
 * Shows a full-screen map preview of one target point, with a top bar, a tile map with selectable
 * base styles, and a bottom bar of two actions. The device's last known position is read once,
 * converted from WGS-84 to GCJ-02 and kept only if valid. It is then compared with the target to
 * decide whether to show a "my position" marker and a distance hint. The selected TileStyle lives
 * in local state and is passed straight to TileMap. Both buttons hand the target and label to
 * Navigator with the current context.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.location.CoordTransform
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.util.Navigator

/**
 * 全屏地图预览：瓦片底图（样式可切换），目标点 + 「我的位置」标记，
 * 叠加距离提示；底部「导航前往」+「浏览器打开」。
 */
@Composable
fun MapScreen(lat: Double, lng: Double, name: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The GeoPoint is rebuilt only when lat or lng change, so the markers key below stays stable
    // across recompositions.
    val target = remember(lat, lng) { GeoPoint(lat, lng) }
    // A blank or whitespace-only name falls back to a default label, which is used in the top bar,
    // the target marker and both Navigator calls.
    val label = name.ifBlank { "救援地点" }
    // 我的位置：可能拿不到，拿不到就只标目标点
    val me = remember {
        // Any exception from lastKnown becomes null, as do a null fix and an invalid converted
        // point, so me is null whenever no usable position exists. The remember has no keys, so
        // the position is read once and does not follow later movement while the screen stays
        // open.
        runCatching { ServiceLocator.locationTracker.lastKnown() }.getOrNull()
            ?.let { CoordTransform.wgs84ToGcj02(it.latitude, it.longitude) }
            ?.takeIf { it.isValid }
    }
    var style by remember { mutableStateOf(TileStyle.ROAD) }
    // Positions closer than 30 by distanceMeters count as the same place. In that case the
    // separate "my position" marker and the distance hint are suppressed, leaving only the target.
    val samePoint = me != null && distanceMeters(me, target) < 30

    // me is not a key here because it never changes after the first composition. target, label and
    // samePoint cover everything else that shapes the list.
    val markers = remember(target, label, samePoint) {
        buildList {
            // The ME marker is added before TARGET, so the target comes last in the list.
            if (me != null && !samePoint) add(MapMarker(me, "我的位置", MapMarker.Kind.ME))
            add(MapMarker(target, label, MapMarker.Kind.TARGET))
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text("地图预览", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(label, color = textTertiary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        HorizontalDivider(color = dividerColor)

        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The map is centred on the target at zoom 16, whether or not the user's own position
            // is known.
            TileMap(target, zoom = 16, markers = markers, modifier = Modifier.fillMaxSize(), style = style)
            // 左上角：底图切换
            Row(
                Modifier.align(Alignment.TopStart).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip is drawn per TileStyle entry. Tapping a chip sets style, which
                // recomposes TileMap with the new base layer, and the selected chip is filled
                // brandOrange with white text.
                TileStyle.entries.forEach { s ->
                    Surface(
                        onClick = { style = s },
                        shape = RoundedCornerShape(8.dp),
                        color = if (style == s) brandOrange else Color.White.copy(alpha = 0.94f),
                        shadowElevation = 2.dp,
                    ) {
                        Text(
                            s.label,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (style == s) Color.White else MaterialTheme.colorScheme.onSurface,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // 顶部居中：距离提示
            if (me != null && !samePoint) {
                // The distance is recomputed here on each recomposition rather than reused from
                // the samePoint check.
                val m = distanceMeters(me, target)
                // From 1000 upward the distance is shown in kilometres with one decimal, so 1500
                // reads "1.5 公里". Below that it is printed as-is, so 850 reads "850 米".
                val txt = if (m >= 1000) "距救援地 %.1f 公里".format(m / 1000.0) else "距救援地 $m 米"
                Surface(
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.White.copy(alpha = 0.92f),
                    shadowElevation = 1.dp,
                ) {
                    Text(txt, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp)
                }
            }
        }

        // 底部操作栏
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the bottom row evenly.
            Button(
                onClick = { Navigator.navigate(ctx, target, label) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandOrange),
            ) { Text("导航前往") }
            OutlinedButton(
                onClick = { Navigator.openInBrowser(ctx, target, label) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(9.dp),
            ) { Text("浏览器打开") }
        }
    }
}
