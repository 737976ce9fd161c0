/*
 * Compose UI for an order's on-site evidence: a full-screen photo page grouped by checklist step,
 * a pair of signature blocks, and an audio/video section, all reading state from
 * OrderDetailViewModel and handing captures back through its upload and delete methods. Every
 * camera action first passes through rememberCameraGate, which asks for CAMERA permission and runs
 * the deferred action only after it is granted. A capture URI is created before the system camera
 * is launched, is held in saveable state so the result can still find it, and is cleared as soon
 * as the result arrives. Tapping a photo writes it into the shared actionFor state, which opens a
 * dialog offering reshoot-and-replace or delete.
 */
package com.almerex.rescue.technician.ui.orders

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.almerex.rescue.technician.data.api.PhotoUrls
import com.almerex.rescue.technician.data.model.OrderPhoto
import com.almerex.rescue.technician.data.model.PhotoRequirementItem
import com.almerex.rescue.technician.ui.theme.brandOrange
import com.almerex.rescue.technician.ui.theme.dangerRed
import com.almerex.rescue.technician.ui.theme.dividerColor
import com.almerex.rescue.technician.ui.theme.primaryTint
import com.almerex.rescue.technician.ui.theme.successGreen
import com.almerex.rescue.technician.ui.theme.textSecondary
import com.almerex.rescue.technician.ui.theme.textTertiary
import com.almerex.rescue.technician.ui.theme.warningAmber
import com.almerex.rescue.technician.util.PhotoCapture
import com.almerex.rescue.technician.util.TimeFmt
import java.io.File

/** 全屏照片页：按步骤分组的拍照要求、自由照片、拍照/替换/删除。 */
@Composable
internal fun OrderPhotosPage(vm: OrderDetailViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val reqs = vm.photoReqs
    // Uses the loaded order's photos when the order is present, otherwise the photo list from the
    // requirements response; if both are null the page works on an empty list.
    val photos = vm.order?.photos ?: reqs?.photos.orEmpty()
    // Without a template the item list is empty, so itemKeys is empty and every non-signature
    // photo lands in freePhotos.
    val items = if (vm.hasPhotoTemplate) reqs?.items.orEmpty() else emptyList()
    val itemKeys = items.map { it.key }.toSet()
    // 随手拍：不属于任何清单项、也不是签名的照片。
    val freePhotos = photos.filter { it.photoType != "sign" && (it.photoKey == null || it.photoKey !in itemKeys) }
    // 拍照去向（清单项 key，随手拍为 null）与被替换的旧照片；相机回来前进程可能被回收，所以存进 saveable。
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var targetKey by rememberSaveable { mutableStateOf<String?>(null) }
    var replaceId by rememberSaveable { mutableStateOf<Int?>(null) }
    // Holds the photo whose action dialog is open. RequirementRow and PhotoRowContent set it on
    // tap, and the dialog clears it. It is plain remember, so an open dialog is not restored after
    // the activity is recreated.
    val actionFor = remember { mutableStateOf<OrderPhoto?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = captureUri ?: return@rememberLauncherForActivityResult
        // The URI is cleared before branching, so a later result can never reuse a capture that
        // was already handled; if no URI was recorded, the result is ignored.
        captureUri = null
        if (!ok) {
            // 取消拍摄：相机可能留下空文件。
            PhotoCapture.deleteCapture(context, uri)
            return@rememberLauncherForActivityResult
        }
        // The target is looked up again by its saved key. A null key (free photo), or a key no
        // longer in the list, gives a null req, and the upload then goes out with no key or name.
        // replaceId carries the old photo's id when this capture replaces it.
        val req = items.find { it.key == targetKey }
        vm.uploadPhoto(context, uri, req?.key, req?.displayName(), replacePhotoId = replaceId)
    }
    val withCamera = rememberCameraGate(vm)
    // Target key and replace id are written before the camera launches, because the result
    // callback reads them only afterwards. Any cell other than PhotoCell.Item yields a null key.
    val shoot: (PhotoCell, OrderPhoto?) -> Unit = { cell, old ->
        withCamera {
            targetKey = (cell as? PhotoCell.Item)?.req?.key
            replaceId = old?.id
            // The URI is stored before launch; if launch throws, for example when no activity can
            // handle the capture intent, the URI is cleared again and the message goes out through
            // vm.message.
            val uri = PhotoCapture.createCaptureUri(context).also { captureUri = it }
            runCatching { camera.launch(uri) }.onFailure {
                captureUri = null
                vm.message = "没有可用的相机应用"
            }
        }
    }
    // Maps a photo back to its checklist item by photoKey, falling back to PhotoCell.Free when no
    // item matches; the dialog's reshoot button uses it.
    val cellOf: (OrderPhoto) -> PhotoCell = { p -> items.find { it.key == p.photoKey }?.let { PhotoCell.Item(it) } ?: PhotoCell.Free }

    // 详情页把本页盖在自己上面（返回键由详情页处理），提示走详情页的 snackbar。
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(end = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text("现场照片", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (vm.hasPhotoTemplate) {
                    // Green once done reaches total. For example, 3/3 is green and 2/3 is orange;
                    // with no required items, 0/0 also shows green.
                    val (done, total) = vm.requiredProgress
                    Text("必传 $done/$total", color = if (done >= total) successGreen else brandOrange, fontSize = 13.sp)
                }
            }
            if (vm.uploading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = brandOrange)
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Counts captures the view model still holds locally; the notice appears only
                // while that count is positive.
                if (vm.pendingPhotoCount > 0) {
                    item { Notice("有 ${vm.pendingPhotoCount} 项已存在手机上待上传，有网络后会自动补传，不用重拍", warningAmber) }
                }
                if (!vm.hasPhotoTemplate) {
                    item { Notice("本单没有拍照清单，按现场情况随手拍即可", textSecondary) }
                }
                reqs?.stageHint?.takeIf { vm.hasPhotoTemplate }?.let { hint -> item { Text(hint, color = textSecondary, fontSize = 13.sp) } }
                // Without a template the step list is empty. Keys are built as "step_N", so step
                // numbers must be unique, because LazyColumn rejects duplicate keys.
                items(reqs?.steps.orEmpty().takeIf { vm.hasPhotoTemplate }.orEmpty(), key = { "step_${it.step}" }) { step ->
                    val detail = reqs?.stepsDetail?.find { it.step == step.step }
                    MediaCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stepTitle(step.step), fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                            // Detail is matched by step number; when it is missing or requires
                            // nothing, the per-step counter is hidden.
                            if (detail != null && detail.requiredTotal > 0) {
                                Text("必传 ${detail.requiredDone}/${detail.requiredTotal}", color = textSecondary, fontSize = 12.sp)
                            }
                        }
                        // Each row receives only the photos carrying its own key. isNext marks at
                        // most the one item equal to vm.nextRequiredItem. Shooting from a row
                        // always adds a new photo, never a replacement.
                        step.items.forEach { item ->
                            RequirementRow(
                                item = item,
                                photos = photos.filter { it.photoKey == item.key },
                                queued = item.key in vm.queuedPhotoKeys,
                                isNext = vm.nextRequiredItem?.key == item.key,
                                vm = vm,
                                onShoot = { shoot(PhotoCell.Item(it), null) },
                                actionFor = actionFor,
                            )
                        }
                    }
                }
                item(key = "free") {
                    MediaCard {
                        Text("其他照片（随手拍）", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text("不在清单里的现场情况，只存本系统，不回传调度", color = textTertiary, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The add button is disabled while an upload runs; the free photos get
                            // vm.deletePhoto and the shared actionFor for removal and tapping.
                            AddMoreCell(onClick = { shoot(PhotoCell.Free, null) }, enabled = !vm.uploading)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = PhotoRowContent(freePhotos, vm::deletePhoto, actionFor))
                        }
                    }
                }
            }
        }
        actionFor.value?.let { photo ->
            val close = { actionFor.value = null }
            // Both action buttons close the dialog first, then build the TapPhotoAction or
            // RemovePhotoAction for this photo and invoke it at once. Reshoot passes the photo as
            // the one to replace, resolved to its cell through cellOf.
            AlertDialog(
                onDismissRequest = close,
                title = { Text(photo.photoTypeName ?: "照片") },
                text = {
                    AsyncImage(
                        model = PhotoUrls.absolute(photo.url),
                        contentDescription = photo.photoTypeName,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(10.dp)).background(dividerColor),
                    )
                },
                confirmButton = {
                    TextButton(onClick = { close(); TapPhotoAction({ shoot(cellOf(it), it) }, photo)() }) { Text("重拍替换") }
                },
                dismissButton = {
                    Row {
                        TextButton(onClick = { close(); RemovePhotoAction(vm::deletePhoto, photo)() }) { Text("删除", color = dangerRed) }
                        TextButton(onClick = close) { Text("关闭") }
                    }
                },
            )
        }
    }
}

/** 签名区：车主（拖车为接车人）与司机签名，点开签名板。 */
@Composable
internal fun SignatureSection(vm: OrderDetailViewModel) {
    // Nothing is drawn until the order has loaded.
    val order = vm.order ?: return
    val tow = order.isTow
    // Tow orders store the owner-side signature under receiver_sign with a fixed label; all other
    // orders use owner_sign and a label that depends on the current stage.
    val ownerKey = if (tow) "receiver_sign" else "owner_sign"
    val ownerLabel = if (tow) "接车人签名" else vm.stage.ownerSignLabel()
    // Indexes keyed photos by key. If several photos share a key, associateBy keeps the last one
    // in the list.
    val signs = order.photos.orEmpty().filter { it.photoKey != null }.associateBy { it.photoKey }
    // Key of the signature pad that is currently open; null means no pad is shown.
    var signing by remember { mutableStateOf<String?>(null) }
    val onSign: (String) -> Unit = { signing = it }
    // 详情页的「电子签字」卡片已给出标题与缺签提示，这里只放两块签名。
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Both blocks stop responding to clicks while an upload is running.
        SignatureBlock(ownerLabel, signs[ownerKey], !vm.uploading, SignatureBlockSignAction(onSign, ownerKey), Modifier.weight(1f))
        SignatureBlock("技师签名", signs["driver_sign"], !vm.uploading, SignatureBlockDriverSignAction(onSign), Modifier.weight(1f))
    }
    // The title is chosen from the key. Confirming closes the pad before uploading the file under
    // that same key.
    signing?.let { key ->
        SignatureDialog(
            title = if (key == "driver_sign") "技师签名" else ownerLabel,
            onDismiss = { signing = null },
            onConfirm = { file ->
                signing = null
                vm.uploadSign(file, key)
            },
        )
    }
}

/** 录音与视频：录音对话框、系统相机录像，上传后列出。 */
@Composable
internal fun MediaSection(vm: OrderDetailViewModel) {
    val context = LocalContext.current
    // Returns before drawing anything when no order is loaded.
    val order = vm.order ?: return
    var recordOpen by remember { mutableStateOf(false) }
    var videoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Follows the same pattern as the photo camera. The URI is cleared first, then the file is
    // uploaded on success or deleted when the capture was cancelled.
    val video = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val uri = videoUri ?: return@rememberLauncherForActivityResult
        videoUri = null
        // 上传（含 48MB 上限判断）交给 uploadVideo；取消时清掉相机留下的空文件。
        if (ok) vm.uploadVideo(context, uri) else PhotoCapture.deleteCapture(context, uri)
    }
    val withCamera = rememberCameraGate(vm)
    // 放在详情页「录音与视频」卡片里，卡片与标题由详情页给。
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = { recordOpen = true }, enabled = !vm.uploading, modifier = Modifier.weight(1f)) { Text("录音") }
            OutlinedButton(
                onClick = {
                    withCamera {
                        // The video URI is created inside the gate, so a file path is allocated
                        // only once permission is in hand.
                        val uri = createVideoUri(context).also { videoUri = it }
                        runCatching { video.launch(uri) }.onFailure {
                            videoUri = null
                            vm.message = "没有可用的相机应用"
                        }
                    }
                },
                enabled = !vm.uploading,
                modifier = Modifier.weight(1f),
            ) { Text("录像") }
        }
        Text("录像请控制在 1 分钟内（上限 48MB），仅存本系统留证", color = textTertiary, fontSize = 12.sp)
        // Entries are numbered from 1. The detail joins the duration and the time with " · ", for
        // example "12 秒 · " followed by the time, and shows only the time when the duration is
        // null.
        order.audios.orEmpty().forEachIndexed { i, a ->
            MediaLine("录音 ${i + 1}", listOfNotNull(a.durationSec?.let { "$it 秒" }, TimeFmt.mdHm(a.createdAt)).joinToString(" · "))
        }
        order.videos.orEmpty().forEachIndexed { i, v ->
            MediaLine("视频 ${i + 1}", TimeFmt.mdHm(v.createdAt))
        }
    }
    // Confirming closes the dialog and uploads the recorded file together with its length in
    // seconds.
    if (recordOpen) {
        VoiceRecordDialog(
            onDismiss = { recordOpen = false },
            onConfirm = { file, seconds ->
                recordOpen = false
                vm.uploadAudio(file, seconds)
            },
        )
    }
}

/** 清单中的一项：名称与状态、说明、示例图，以及该项的照片行。 */
@Composable
private fun RequirementRow(
    item: PhotoRequirementItem,
    photos: List<OrderPhoto>,
    queued: Boolean,
    isNext: Boolean,
    vm: OrderDetailViewModel,
    onShoot: (PhotoRequirementItem) -> Unit,
    actionFor: MutableState<OrderPhoto?>,
) {
    // The order of the branches sets the precedence: uploaded, then queued, then next, then
    // required. An item that is both queued and next therefore shows 已拍待传.
    val (status, color) = when {
        item.uploaded -> "已拍" to successGreen
        queued -> "已拍待传" to warningAmber
        isNext -> "下一张" to brandOrange
        item.isRequired -> "未拍" to textTertiary
        else -> "选拍" to textTertiary
    }
    Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (item.isRequired) Text("* ", color = dangerRed, fontSize = 14.sp)
            Text(item.displayName(), fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The badge background is the status colour at 10% alpha, so text and background
            // always match.
            Text(status, color = color, fontSize = 11.sp, modifier = Modifier.background(color.copy(alpha = 0.10f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
        }
        // The remark appears only when it has non-blank text; the sample thumbnail below follows
        // the same rule for its URL.
        item.remark?.takeIf { it.isNotBlank() }?.let { Text(it, color = textTertiary, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item.sampleUrl?.takeIf { it.isNotBlank() }?.let { SampleThumb(it) }
            // Passes the item's photos, the upload flag and its handlers. A tap opens the page's
            // action dialog through actionFor, and a locked tap only posts a message explaining
            // that the item cannot be changed.
            PhotoGroup(
                item = item,
                photos = photos,
                uploading = vm.uploading,
                // 平台标了不可修改的项，传过之后不再加拍。
                locked = item.noModify && item.uploaded,
                onAddMore = onShoot,
                onRemove = vm::deletePhoto,
                onTap = { actionFor.value = it },
                onLockedTap = { vm.message = "「${item.displayName()}」已上传，平台不允许再改" },
            )
        }
    }
}

/** 示例图：与缩略图同大小，左下角标「示例」。 */
@Composable
private fun SampleThumb(url: String) {
    // The fixed 76dp box matches the thumbnail size, so the sample lines up with the photo cells.
    Box(Modifier.size(76.dp)) {
        AsyncImage(
            model = PhotoUrls.absolute(url),
            contentDescription = "示例",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(dividerColor),
        )
        // The label's bottom-start corner uses the same 10dp radius as the clipped image, so it
        // sits flush in the rounded corner.
        Text(
            "示例", color = Color.White, fontSize = 10.sp,
            modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(topEnd = 6.dp, bottomStart = 10.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
        )
    }
}

/** 签名块：已签时显示签名图，点「签名/重签」打开签名板。 */
@Composable
private fun SignatureBlock(label: String, sign: OrderPhoto?, enabled: Boolean, onSign: () -> Unit, modifier: Modifier) {
    // The whole block is the click target. clickable sits before padding, so the padded area
    // responds too; when enabled is false the block ignores taps.
    Column(
        modifier.background(primaryTint, RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onSign).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text(if (sign != null) "已签" else "未签", color = if (sign != null) successGreen else textTertiary, fontSize = 11.sp)
        }
        if (sign != null) {
            // The signed image is loaded through PhotoUrls.thumb rather than the full-size URL.
            AsyncImage(
                model = PhotoUrls.thumb(sign),
                contentDescription = label,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(10.dp)).background(Color.White),
            )
        }
        Text(if (sign != null) "重签" else "点此签名", color = brandOrange, fontSize = 13.sp)
    }
}

/** 录音/视频列表中的一行。 */
@Composable
private fun MediaLine(title: String, detail: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(detail, color = textSecondary, fontSize = 12.sp)
    }
}

/** 白底 14dp 圆角卡片。 */
@Composable
private fun MediaCard(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** 淡底提示条。 */
@Composable
private fun Notice(text: String, color: Color) {
    Text(
        text, color = color, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().background(color.copy(alpha = 0.10f), RoundedCornerShape(10.dp)).padding(10.dp),
    )
}

/** 清单步骤号 → 标题，与各阶段的拍照块同名。 */
private fun stepTitle(step: Int): String = when (step) {
    // Step numbers do not follow stage order: 1 is on site, 3 is working and 2 is awaiting audit.
    // Because the elvis applies to the whole when, both an unknown step and a null title fall
    // back, so step 5 becomes "第 5 步照片".
    1 -> WorkStage.ON_SITE.photoTitle()
    3 -> WorkStage.WORKING.photoTitle()
    2 -> WorkStage.TO_AUDIT.photoTitle()
    else -> null
} ?: "第 $step 步照片"

/**
 * 相机权限闸门：清单里声明了 CAMERA，未授权时系统相机拒绝拍摄，所以先申请，批准后再执行动作。
 */
@Composable
private fun rememberCameraGate(vm: OrderDetailViewModel): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // Holds only one deferred action. A second request made before the permission result arrives
    // overwrites the first.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pending.value
        pending.value = null
        if (granted) action?.invoke() else vm.message = "没有相机权限，请在系统设置里允许后再拍"
    }
    return { action ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pending.value = action
            permission.launch(Manifest.permission.CAMERA)
        }
    }
}

/** 录像文件也放在 captures 目录，上传成功后由 [PhotoCapture.deleteCapture] 清掉。 */
private fun createVideoUri(context: Context): Uri {
    // mkdirs makes sure the captures directory exists. The file itself is not created here; the
    // camera app writes to it through the returned URI.
    val dir = PhotoCapture.capturesDir(context).apply { mkdirs() }
    // A millisecond timestamp makes the name unique for captures that are not started in the same
    // millisecond.
    val file = File(dir, "vid_${System.currentTimeMillis()}.mp4")
    // The authority, package name plus ".fileprovider", must match a FileProvider declared in the
    // manifest, or getUriForFile throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
