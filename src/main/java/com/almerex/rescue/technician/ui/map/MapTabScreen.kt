/*
 * Builds the map tab by turning the technician's last known position and every in-progress order
 * with usable coordinates into markers, then hands them to TileMap. The map is centred on the
 * technician, or on the first order marker when there is no fix. The position sits in remembered
 * state and is re-read only when the refresh button is tapped. The order list is read from
 * OrderListViewModel.items on every recomposition, so the markers follow that list. When nothing
 * can be centred, the body shows a loading box while the view model loads and an empty-state
 * prompt otherwise.
 */
package com.almerex.rescue.technician.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.location.CoordTransform
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.AppViewModelFactory
import com.almerex.rescue.technician.ui.common.EmptyState
import com.almerex.rescue.technician.ui.common.LoadingBox
import com.almerex.rescue.technician.ui.orders.OrderListViewModel
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.util.Labels

/**
 * 地图 Tab：以「我的位置」为中心的瓦片地图，标出进行中订单的救援地点。
 * 订单来自 [OrderListViewModel] 的「进行中」列表（推送与轮询时随之刷新）。
 */
@Composable
fun MapTabScreen(vm: OrderListViewModel = viewModel(factory = AppViewModelFactory)) {
    // 我的位置：与 MapScreen 一样由 WGS-84 转 GCJ-02，拿不到时为 null；点刷新时重读。
    var me by remember { mutableStateOf(myPosition()) }
    // 订单坐标按 GCJ-02 给出，原样使用；缺坐标的订单不标。
    val orderMarkers = vm.items.mapNotNull { o ->
        val lat = o.locationLat ?: return@mapNotNull null
        val lng = o.locationLng ?: return@mapNotNull null
        // A point is marked only when both coordinates are present and it passes isValid. An order
        // with just one coordinate or an invalid pair is left off the map, but it is still counted
        // in the header's order total, so the two numbers can differ.
        GeoPoint(lat, lng).takeIf { it.isValid }?.let { MapMarker(it, Labels.orderTitle(o), MapMarker.Kind.TARGET) }
    }
    // When the ME marker exists it is first in the list, ahead of all order markers.
    val markers = listOfNotNull(me?.let { MapMarker(it, "我的位置", MapMarker.Kind.ME) }) + orderMarkers
    // 没有定位时退到第一个救援地点。
    val center = me ?: orderMarkers.firstOrNull()?.point

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("地图", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "进行中订单 ${vm.items.size} 单 · 已标出救援地点 ${orderMarkers.size} 个",
                    color = textTertiary, fontSize = 11.sp,
                )
            }
            // Re-reads the position into remembered state and reloads the orders with load(false).
            // Because center is derived on each recomposition, a position found now recentres the
            // map.
            IconButton({ me = myPosition(); vm.load(false) }) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = textSecondary)
            }
        }
        HorizontalDivider(color = dividerColor)

        Box(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // The branch order matters. A known centre wins even while loading, so a map
                // already on screen stays up during a reload. The loading box appears only when
                // there is neither a fix nor a valid order point.
                center != null -> TileMap(center, zoom = 14, markers = markers, modifier = Modifier.fillMaxSize())
                vm.loading -> LoadingBox()
                else -> EmptyState("暂未获取到当前位置\n请开启定位后点右上角刷新")
            }
        }
    }
}

/** 技师最近一次定位（GCJ-02）；无权限、无定位或坐标无效时为 null。 */
private fun myPosition(): GeoPoint? =
    runCatching { ServiceLocator.locationTracker.lastKnown() }.getOrNull()
        ?.let { CoordTransform.wgs84ToGcj02(it.latitude, it.longitude) }
        ?.takeIf { it.isValid }
