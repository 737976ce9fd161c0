/*
 * Draws a draggable map from 256-pixel Web Mercator tiles, with markers, zoom and recenter
 * buttons, and an optional fixed center pin for picking a spot. `mapCenter` and `mapZoom` are the
 * state everything reads. A drag converts the pan into world pixels at the current zoom and back
 * into a new center, and each change recomposes the tile grid and markers. Tiles and markers are
 * positioned by subtracting the viewport's top-left world pixel from their own world pixel.
 * `onCenterChanged` reports every center change, including the first one.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.textTertiary

import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Zoom is clamped to this range everywhere it is set, so `1 shl mapZoom` stays a small positive
 * tile count.
 */
private const val MAX_ZOOM = 18
private const val MIN_ZOOM = 3
/**
 * Must match the 256 hardcoded in `latLngToPixel` and `pixelToLatLng`, or tiles and markers drift
 * apart.
 */
private const val TILE_PX = 256
private val MapBg = Color(0xFFEDEAE3)

/** 轻量级地图，基于 Mercator 瓦片。 */
@Composable
fun TileMap(
    center: GeoPoint,
    zoom: Int = 16,
    markers: List<MapMarker> = emptyList(),
    modifier: Modifier = Modifier,
    style: TileStyle = TileStyle.ROAD,
    /** 地图中心变化时回传新的中心经纬度（选点模式用），见 [showCenterPin]。 */
    onCenterChanged: ((GeoPoint) -> Unit)? = null,
    /** 显示屏幕正中央的固定选点钉。选点模式下为 true。 */
    showCenterPin: Boolean = false,
) {
    // Local state starts from the parameters and then diverges through drags and buttons, so the
    // caller's `center` is only a starting point.
    var mapCenter by remember { mutableStateOf(center) }
    var mapZoom by remember { mutableStateOf(zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }
    // Keyed on the coordinate values rather than the object, so a new `GeoPoint` with equal
    // lat/lng does not undo the user's drag. A changed `zoom` parameter is not re-applied here.
    LaunchedEffect(center.lat, center.lng) { mapCenter = center }
    // Also runs on first composition, so the caller receives the initial center, and runs again
    // whenever a new callback instance is passed.
    LaunchedEffect(onCenterChanged, mapCenter.lat, mapCenter.lng) {
        onCenterChanged?.invoke(mapCenter)
    }
    // Converts 256 physical pixels to dp, so each tile is laid out at exactly the pixel size the
    // projection math assumes.
    val tileDp = with(LocalDensity.current) { TILE_PX.toDp() }
    BoxWithConstraints(
        modifier
            .clipToBounds()
            .background(MapBg)
            .pointerInput(Unit) { detectTransformGestures { _, pan, _, _ ->
                // 拖动：按当前缩放级别把像素位移换算回经纬度
                mapCenter = pixelToLatLng(latLngToPixel(mapCenter, mapZoom) - pan, mapZoom)
            } },
    ) {
        val vpW = constraints.maxWidth.toFloat()
        val vpH = constraints.maxHeight.toFloat()
        // The center's world pixel at the current zoom. Tiles, markers and the viewport origin all
        // share this coordinate space.
        val cPx = latLngToPixel(mapCenter, mapZoom)
        // cPx - (vpW/2, vpH/2) is the viewport top-left pixel
        val originX = cPx.x - vpW / 2f
        // Example: a 1080×1920 viewport with cPx (1000, 2000) gives an origin of (460, 1040).
        val originY = cPx.y - vpH / 2f
        val n = 1 shl mapZoom
        // Continuing the example: txMin = floor(460/256) = 1 and txMax = floor(1540/256) = 6, so
        // six columns cover the width.
        val txMin = floor(originX / TILE_PX).toInt()
        val txMax = floor((originX + vpW) / TILE_PX).toInt()
        val tyMin = floor(originY / TILE_PX).toInt()
        // Here tyMin = floor(1040/256) = 4 and tyMax = floor(2960/256) = 11.
        val tyMax = floor((originY + vpH) / TILE_PX).toInt()
        for (ty in tyMin..tyMax) {
            // Rows above or below the world are skipped, and the background color shows through
            // there.
            if (ty !in 0 until n) continue // 纬度越界不画
            for (tx in txMin..txMax) {
                // Example with n = 8: tx = -1 gives ((-1 % 8) + 8) % 8 = 7, so the world repeats
                // horizontally.
                val wtx = ((tx % n) + n) % n // 横向循环
                // Keyed on the unwrapped column, so the same tile image shown at two horizontal
                // positions gets two separate nodes.
                key(tx, ty) {
                    AsyncImage(
                        model = style.url(mapZoom, wtx, ty),
                        contentDescription = null,
                        modifier = Modifier
                            .offset {
                                // Computed in the placement phase from this composition's origin;
                                // the tile's screen position is its world pixel minus the viewport
                                // origin.
                                IntOffset(
                                    (tx * TILE_PX - originX).roundToInt(),
                                    (ty * TILE_PX - originY).roundToInt(),
                                )
                            }
                            .size(tileDp),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        }
        // 标记
        markers.forEach { marker ->
            val pos = latLngToPixel(marker.point, mapZoom)
            val dx = (pos.x - originX).roundToInt()
            val dy = (pos.y - originY).roundToInt()
            // The key includes the rounded screen position, so a pin is re-keyed whenever it moves
            // by a pixel.
            key(marker.label, marker.kind, dx, dy) {
                MarkerPin(marker, Modifier.offset { IntOffset(dx, dy) })
            }
        }
        // 缩放 / 定位按钮
        Column(
            Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MapButton(Icons.Filled.Add, "放大") { mapZoom = (mapZoom + 1).coerceAtMost(MAX_ZOOM) }
            Spacer(Modifier.height(8.dp))
            MapButton(Icons.Filled.Remove, "缩小") { mapZoom = (mapZoom - 1).coerceAtLeast(MIN_ZOOM) }
            Spacer(Modifier.height(8.dp))
            // Restores the caller's current `center` and `zoom` parameters, discarding any drag or
            // zoom changes.
            MapButton(Icons.Filled.MyLocation, "回到目标") {
                mapCenter = center
                mapZoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
            }
        }
        // 选点模式：固定在屏幕正中央的钉子。拖动（改变中心）时钉始终指向中心——
        // 用户把目标地点拖到钉尖即可，[onCenterChanged] 把中心坐标回传。
        if (showCenterPin) {
            // The 34dp box is centered and then lifted by 17dp, half its height, so its bottom
            // edge, the pin tip, sits exactly on the map center.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .offset { IntOffset(0, -17.dp.roundToPx()) },
                contentAlignment = Alignment.BottomCenter,
            ) {
                Icon(
                    Icons.Filled.Place,
                    contentDescription = "选点",
                    modifier = Modifier.size(34.dp),
                    tint = brandOrange,
                )
            }
        }
        // 版权/缩放条
        Text(
            "© 高德地图 · 缩放 $mapZoom",
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 8.dp, bottom = 6.dp)
                .background(Color.White.copy(alpha = 0.72f), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = textTertiary,
            fontSize = 10.sp,
        )
    }
}

@Composable
private fun MarkerPin(marker: MapMarker, modifier: Modifier = Modifier) {
    // Kinds other than TARGET and ME draw nothing.
    when (marker.kind) {
        // The custom layout keeps the measured size but places the content half its width to the
        // left and 28dp up, the icon's height. The drop's tip then lands on the point, with the
        // label hanging below it.
        MapMarker.Kind.TARGET -> Column(
            // Centred on the measured width: the label below can make the column wider than the pin.
            modifier.layout { m, c -> m.measure(c).let { p -> layout(p.width, p.height) { p.place(-p.width / 2, -28.dp.roundToPx()) } } },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 橙色水滴 + 轻底文字标签（标签在水滴下，不遮目标）
            Icon(Icons.Filled.LocationOn, marker.label, Modifier.size(28.dp), tint = brandOrange)
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color.White.copy(alpha = 0.92f),
                shadowElevation = 1.dp,
            ) {
                Text(
                    marker.label,
                    Modifier
                        .widthIn(max = 132.dp)
                        .padding(horizontal = 5.dp, vertical = 2.dp),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Shifts the 20dp box by half its size in both directions, so the dot is centered on the
        // point.
        MapMarker.Kind.ME -> Box(
            modifier
                .offset { IntOffset(-10.dp.roundToPx(), -10.dp.roundToPx()) }
                .size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Outer translucent halo; the inner 10dp dot is drawn over it because later children
            // draw on top.
            Box(Modifier.size(20.dp).background(Color(0x332196F3), RoundedCornerShape(50)))
            Box(Modifier.size(10.dp).background(Color(0xFF2196F3), RoundedCornerShape(50)))
        }
        else -> Unit
    }
}

@Composable
private fun MapButton(
    icon: ImageVector,
    desc: String,
    onClick: () -> Unit,
) {
    // A fixed 36dp square with an 18dp icon; `desc` is the accessibility label.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White.copy(alpha = 0.94f),
        shadowElevation = 2.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, desc, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}

// ---------- Mercator projection ----------

/** 经纬度 → 该 zoom 下全局世界像素坐标（世界 256*2^z 宽，左上为 (0,0)）。 */
fun latLngToPixel(p: GeoPoint, z: Int): Offset {
    // World width in pixels: 256 × 2^z, e.g. 16,777,216 at zoom 16.
    val n = 256.0 * (1 shl z)
    // Linear in longitude: -180 maps to 0, 0 maps to n/2, and 180 maps to n.
    val x = (p.lng + 180.0) / 360.0 * n
    // Clamping to ±85° keeps `tan` and `1/cos` finite, so y stays just inside 0..n instead of
    // reaching infinity at the poles.
    val latRad = Math.toRadians(p.lat.coerceIn(-85.0, 85.0))
    // Example: latitude 0 gives ln(0 + 1) = 0, so y = n/2, the vertical middle of the world.
    val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0 * n
    return Offset(x.toFloat(), y.toFloat())
}

/**
 * Inverse of `latLngToPixel` at the same zoom. Mixing zooms between the two calls gives a wrong
 * point.
 */
fun pixelToLatLng(p: Offset, z: Int): GeoPoint {
    val n = 256.0 * (1 shl z)
    val lng = p.x.toDouble() / n * 360.0 - 180.0
    // Maps pixel y to a Mercator value from π (top edge) to -π (bottom edge). `atan(sinh(π))` is
    // about 85.05°, so latitude stays bounded without clamping.
    val y = Math.PI * ((0.5 - p.y.toDouble() / n) * 2.0)
    val lat = Math.toDegrees(atan(sinh(y)))
    // Longitude is clamped rather than wrapped, so pixels past the world's edges pin to ±180.
    return GeoPoint(lat, lng.coerceIn(-180.0, 180.0))
}

/**
 * Haversine great-circle distance on a sphere with a radius of 6,371,000 m, rounded to whole
 * meters. Example: points 0.001° of latitude apart give about 111.
 */
fun distanceMeters(a: GeoPoint, b: GeoPoint): Int {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = sin(dLat / 2).let { it * it } +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) *
        sin(dLng / 2).let { it * it }
    // The atan2 form gives the central angle from the haversine value h, which lies in 0..1.
    return (r * 2 * atan2(sqrt(h), sqrt(1 - h))).roundToInt()
}
