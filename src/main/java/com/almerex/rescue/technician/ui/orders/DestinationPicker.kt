/*
 * A full-screen dialog for picking a destination: the user drags a tile map under a fixed centre
 * pin or taps a keyword search result, and the pin position drives a debounced reverse lookup that
 * fills an editable address field. One `center` state connects the map, the search results, the
 * vehicle-location button and the reverse-lookup effect. A `manualEdit` flag, set by typing or by
 * picking a result and cleared only by the vehicle-location button, stops lookups from overwriting
 * the address. Confirm returns the trimmed address with either the untouched stored coordinates or
 * the current centre.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.model.PlaceItem
import com.almerex.rescue.technician.data.model.PlaceSearchData
import com.almerex.rescue.technician.location.CoordTransform
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.ui.map.TileMap
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.textPrimary
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.ui.theme.warningAmber
import kotlinx.coroutines.delay

/**
 * 全屏的目的地选取弹窗：拖动地图让中心图钉对准目的地，停稳后逆地理填充地址；
 * 也可以按关键词搜索候选地点。坐标统一为 GCJ-02，确认时地址与坐标一并回传。
 */
@Composable
fun DestinationPickerDialog(
    initialAddress: String?,
    initialLat: Double?,
    initialLng: Double?,
    fallback: GeoPoint?,
    busy: Boolean,
    onSearch: suspend (String) -> Result<PlaceSearchData>,
    onReverse: suspend (Double, Double) -> Result<String?>,
    onDismiss: () -> Unit,
    onConfirm: (String, Double?, Double?) -> Unit,
) {
    // Last-resort initial centre, used only when there are no stored coordinates, no valid
    // fallback and no usable current location.
    val default = GeoPoint(32.0090, 112.1220)
    // 定位是 WGS-84，需转成 GCJ-02 才能和地图对齐
    val localGcj = remember {
        // `remember` has no keys, so the location is read once when the dialog enters composition.
        // `runCatching` turns a throwing `lastKnown()` into null, and `takeIf` drops converted
        // points that fail `isValid`.
        val location = runCatching { ServiceLocator.locationTracker.lastKnown() }.getOrNull()
        location?.let { CoordTransform.wgs84ToGcj02(it.latitude, it.longitude) }?.takeIf { it.isValid }
    }
    // Coordinates count as stored only when both are non-null and neither is exactly 0.0. For
    // example, lat 30.5 with lng 0.0 is not stored, so the start point falls through to
    // `fallback`.
    val stored = initialLat != null && initialLng != null && initialLat != 0.0 && initialLng != 0.0
    // 初始中心：已存坐标 → 有效的兜底坐标 → 当前定位 → 默认点
    val start = remember(initialLat, initialLng, fallback) {
        // Recomputed only when the initial coordinates or the fallback change. A valid fallback
        // wins over the current location even when both exist.
        if (stored)
            GeoPoint(initialLat, initialLng)
        else if (fallback != null && fallback.isValid) fallback
        else localGcj ?: default
    }

    // `remember` has no key here, so `center` takes `start` only on first composition. A later
    // change to `start` does not move the map.
    var center by remember { mutableStateOf(start) }
    // Seeds the editable address. The reverse lookup below can still replace it once the first 700
    // ms wait ends, unless the user types first.
    var address by remember { mutableStateOf(initialAddress.orEmpty()) }
    // 用户手动改过地址后，逆地理结果不再覆盖它
    var manualEdit by remember { mutableStateOf(false) }

    var searchKw by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<PlaceItem>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    var searchUnavailable by remember { mutableStateOf(false) }
    // Only ever incremented. Each increment gives a new key to the search effect, which is what
    // actually runs a search.
    var searchCounter by remember { mutableStateOf(0) }

    // Keyed on the coordinates, so every centre change cancels the running effect and starts a new
    // one. The delay therefore works as a debounce: `onReverse` is called only after the centre
    // has stayed still for 700 ms. This also runs once for `start` when the dialog opens.
    LaunchedEffect(center.lat, center.lng) {
        if (manualEdit) return@LaunchedEffect
        // 等地图停稳再逆地理
        delay(700)
        onReverse(center.lat, center.lng).getOrNull()?.let {
            // Checked again after the suspension, because the user may have typed or picked a
            // search result while the wait or request was in flight. Failed or blank results leave
            // the address as it is.
            if (manualEdit) return@let
            if (it.isNotBlank()) address = it
        }
    }

    // `usePlatformDefaultWidth = false` lets the `fillMaxSize` column cover the whole window
    // instead of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDismiss) { Text("关闭", color = textSecondary) }
                Text(
                    "确认目的地",
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Enabled only when the trimmed address has at least 2 characters and no save is
                // in progress. An input of " a " trims to "a" (length 1) and stays disabled.
                // `keep` compares `center` with `start`: if the map never moved and coordinates
                // were stored, the original `initialLat`/`initialLng` are passed back as they are.
                TextButton(
                    onClick = {
                        // 地图没动过且有已存坐标时，原样回传已存坐标（0 不算已存）
                        val keep = center == start && stored
                        onConfirm(
                            address.trim(),
                            if (keep) initialLat else center.lat,
                            if (keep) initialLng else center.lng,
                        )
                    },
                    enabled = address.trim().length >= 2 && !busy,
                ) {
                    // While `busy` is true, a spinner replaces the label and the button is also
                    // disabled by the `enabled` condition.
                    if (busy) CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(16.dp),
                        color = brandOrange,
                    )
                    else Text(
                        "确认",
                        color = if (address.trim().length >= 2) brandOrange else textTertiary,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp,
                    )
                }
            }
            HorizontalDivider(color = dividerColor)

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Editing the keyword does not search on its own; a search runs only through the
                // button below.
                OutlinedTextField(
                    value = searchKw, onValueChange = { searchKw = it },
                    singleLine = true, placeholder = { Text("输入地点关键词搜索") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    modifier = Modifier.weight(1f),
                )
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The click only clears the previous error state and bumps `searchCounter`. The
                // `searching` flag both disables the button and is checked again in `onClick`, so
                // a second search cannot start while one is running.
                Button(
                    enabled = searchKw.isNotBlank() && !searching,
                    colors = ButtonDefaults.buttonColors(containerColor = brandOrange),
                    onClick = {
                        if (!searching && searchKw.isNotBlank()) {
                            searchError = null
                            searchUnavailable = false
                            searchCounter++
                        }
                    },
                ) { Text(if (searching) "搜索中…" else "搜索") }
                // Does nothing when no location was available at open time. Clearing `manualEdit`
                // lets the reverse lookup fill the address again for the vehicle position.
                TextButton(onClick = {
                    if (localGcj != null) {
                        center = localGcj
                        manualEdit = false
                    }
                }) { Text("返回车辆位置") }
            }

            // Skips the initial key 0 so nothing is searched when the dialog opens. It reads
            // `searchKw` at launch time, so the trimmed keyword current at that moment is what
            // gets sent.
            LaunchedEffect(searchCounter) {
                if (searchCounter == 0) return@LaunchedEffect
                val kw = searchKw.trim()
                if (kw.isEmpty()) return@LaunchedEffect
                searching = true
                onSearch(kw)
                    .onSuccess { data ->
                        searchResults = data.items.orEmpty()
                        // A successful but empty result replaces the list with nothing and shows a
                        // not-found message. A failure shows the exception message, or a generic
                        // text when the message is null.
                        if (searchResults.isEmpty()) searchError = "没有找到相关地点"
                    }
                    .onFailure { searchError = it.message ?: "搜索失败" }
                searching = false
            }

            searchError?.let {
                Text(
                    it, color = warningAmber, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                )
            }
            // The list is capped at 180 dp tall so the map keeps most of the screen. It disappears
            // once a result is tapped because the click clears `searchResults`.
            if (searchResults.isNotEmpty()) {
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 180.dp)
                        .background(MaterialTheme.colorScheme.surface),
                ) {
                    items(searchResults) { item ->
                        val loc = item.lat?.let { lat -> item.lng?.let { lng -> GeoPoint(lat, lng) } }
                        // `loc` exists only when both `lat` and `lng` are present. Tapping a
                        // result sets `manualEdit` only when the result has a non-blank address,
                        // so the reverse lookup set off by the new centre will not replace that
                        // address. A result with no coordinates updates the address and keyword
                        // but leaves the map where it is.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // 搜索结果已是 GCJ-02，直接作为地图中心
                                    item.address.takeIf { it.isNotBlank() }?.let { address = it; manualEdit = true }
                                    if (loc != null) center = loc
                                    // Copies the chosen name into the keyword field, and clears
                                    // the list so the map is visible again.
                                    item.name?.let { searchKw = it }
                                    searchResults = emptyList()
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Text(item.name ?: "地点", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            item.address?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
                        }
                        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
                    }
                }
            }

            // `weight(1f)` gives the map all height left over by the header, search rows, result
            // list and bottom panel.
            Box(Modifier.weight(1f)) {
                // Each map drag writes `center`, which restarts the debounced reverse lookup
                // above.
                TileMap(
                    center = center,
                    zoom = 16,
                    modifier = Modifier.fillMaxSize(),
                    onCenterChanged = { center = it },
                    showCenterPin = true,
                )
                // The drag hint is shown only while `searchUnavailable` is false.
                if (!searchUnavailable) {
                    Text(
                        "拖动地图，把中间的图钉对准目的地",
                        color = textSecondary,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 6.dp)
                            .background(Color.White.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text("当前选择", color = textTertiary, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                // Any keystroke sets `manualEdit`, which stops later map moves from overwriting
                // the text. Only the vehicle-location button clears that flag.
                OutlinedTextField(
                    value = address,
                    onValueChange = { manualEdit = true; address = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("目的地地址") },
                    maxLines = 3,
                )
                Spacer(Modifier.height(4.dp))
                // This states the same 2-character minimum that the confirm button's `enabled`
                // check enforces on the trimmed address.
                Text(
                    "地址太短（至少 2 个字）不能确认；坐标会一起保存，导航按它带路",
                    color = textTertiary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
