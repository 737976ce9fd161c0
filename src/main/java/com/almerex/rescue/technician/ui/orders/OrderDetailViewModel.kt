/*
 * Holds the Compose-observable state of one order's detail screen and turns user actions into
 * repository calls. bind sets the order number and calls load, which fetches the detail, the photo
 * requirements and the event dictionaries in parallel; most successful writes then call
 * load(showLoading = false) for a silent refresh. The non-upload actions share the submitting
 * flag, so only one of them runs at a time. Sign, audio, video and photo uploads go through
 * launchUpload instead, and a mutex runs them one after another. Retryable upload failures go to
 * PhotoOutbox, and flushTick and OrderPushClient events trigger further silent reloads. Stage
 * gating checks photo requirements, locally queued photo keys and signatures before any event is
 * reported.
 */
package com.almerex.rescue.technician.ui.orders

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.api.SurchargeItemRequest
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.data.api.friendlyMessage
import com.almerex.rescue.technician.data.model.EventDicts
import com.almerex.rescue.technician.data.model.OrderPhoto
import com.almerex.rescue.technician.data.model.PhotoRequirementItem
import com.almerex.rescue.technician.data.model.PhotoRequirements
import com.almerex.rescue.technician.data.model.PlaceSearchData
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.data.photo.PhotoOutbox
import com.almerex.rescue.technician.data.photo.PhotoOutboxFlusher
import com.almerex.rescue.technician.data.photo.isRetryableUploadError
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import com.almerex.rescue.technician.location.CoordTransform
import com.almerex.rescue.technician.location.GeoPoint
import com.almerex.rescue.technician.util.Labels
import com.almerex.rescue.technician.util.PhotoCapture
import com.almerex.rescue.technician.util.TimeFmt
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Upper bound checked in uploadVideo after the copy: 48 × 1024 × 1024 = 50,331,648 bytes. A file
 * of exactly that size still passes, because the check is strictly greater-than.
 */
private const val VIDEO_MAX_BYTES = 48L * 1024 * 1024 // 48MB

/**
 * 订单详情页的状态与操作：加载详情、按阶段上报事件、里程/附加费/结算、
 * 照片/签名/录音/视频上传。
 */
class OrderDetailViewModel(internal val repo: TechnicianRepository) : ViewModel() {
    /**
     * Null until bind is called, and every action returns early while it is null. bind compares
     * against it to skip rebinding the same order.
     */
    var orderNo: String? by mutableStateOf(null)
        private set
    /**
     * Replaced only when the detail fetch succeeds. bind clears it, so the previous order's data
     * is not shown while the new one loads.
     */
    var order: RescueOrder? by mutableStateOf(null)
        private set
    /**
     * Cleared in bind and set only when the requirements fetch succeeds, so a failed fetch keeps
     * the previous value. Feeds nextRequiredItem, missingPhotosForStage and the completion
     * precheck in report.
     */
    var photoReqs: PhotoRequirements? by mutableStateOf(null)
        private set
    /**
     * Not cleared by bind. canReject and canEmptyRun fall back to built-in status lists while it
     * is null or its lists are empty.
     */
    var dicts: EventDicts? by mutableStateOf(null)
        private set
    /**
     * Turned on only when load is called with showLoading true, and turned off in load's finally
     * block whatever the outcome.
     */
    var loading by mutableStateOf(false)
        private set
    /**
     * Guard shared by the non-upload actions: each of them returns early while it is true. Uploads
     * never check it.
     */
    var submitting by mutableStateOf(false)
        private set
    /** 正在进行或排队中的上传数（发起 +1，结束 -1）。 */
    private var uploadInFlight by mutableStateOf(0)
    /**
     * Derived from the counter, so it reads true from the moment an upload is requested until the
     * last queued one finishes.
     */
    val uploading: Boolean get() = uploadInFlight > 0
    /** 多次上传串行执行。 */
    private val uploadMutex = Mutex()
    /**
     * Carries only the detail-fetch failure from load and is cleared at the start of every load.
     * Action failures go to message instead.
     */
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Unlike the other state, its setter is public. Each action overwrites it with its latest
     * outcome.
     */
    var message by mutableStateOf<String?>(null)
    /** 完工后显示的完成覆盖层，由 dismissDoneOverlay 关闭。 */
    var showDoneOverlay by mutableStateOf(false)
        private set
    /** 待上传照片数（给"待传照片"徽标）。 */
    var pendingPhotoCount by mutableStateOf(0)
        private set
    /** 本单已离线拍好、待传的照片 key。 */
    var queuedPhotoKeys by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Rereads both outbox figures synchronously on the calling thread. It is called after load,
     * after enqueueing and after flush attempts, so the badge and the queued-key filtering in the
     * stage checks stay current.
     */
    private fun refreshPendingPhotos() {
        val ctx = ServiceLocator.context
        pendingPhotoCount = runCatching { PhotoOutbox.count(ctx) }.getOrDefault(0)
        // 同步刷新本单已离线排队的照片 key；读取失败按空集合处理。
        val no = orderNo
        queuedPhotoKeys = if (no != null) runCatching { PhotoOutbox.queuedKeys(ctx, no) }.getOrDefault(emptySet()) else emptySet()
    }

    /** 串行执行上传任务；前一项未完成时提示已排队。 */
    private fun launchUpload(block: suspend () -> Unit) {
        // The notice appears only when another upload is already counted. The new block still
        // launches and simply waits on the mutex.
        if (uploadInFlight > 0) {
            message = "上一项还在上传，这一项已排队，传完会自动接着传"
        }
        // Incremented before launching, so uploading becomes true at once, even while this block
        // is still waiting for the lock.
        uploadInFlight += 1
        viewModelScope.launch {
            try {
                // withLock lets one block run at a time. The decrement in finally runs even if the
                // block throws or the scope is cancelled.
                uploadMutex.withLock { block() }
            } finally {
                uploadInFlight -= 1
            }
        }
    }

    /**
     * Both collectors live as long as the ViewModel and start before bind. Events that arrive
     * before an order is bound only reach load, which returns early on a null orderNo.
     */
    init {
        viewModelScope.launch {
            // Every tick rereads the counts and requests a reload. load drops the request if a
            // fetch is already running.
            PhotoOutboxFlusher.flushTick.collect {
                // 补传有进展时刷新待传数与详情。
                refreshPendingPhotos()
                load(showLoading = false)
            }
        }
        viewModelScope.launch {
            // The event is compared with the orderNo current when it arrives, so pushes for other
            // orders are ignored.
            OrderPushClient.flow.collect { ev ->
                // 只对本单的推送静默刷新。
                if (ev.orderNo == orderNo && !refreshing) load(showLoading = false)
            }
        }
    }

    /**
     * Repeated calls with the same number do not refetch. A new number clears order and photoReqs,
     * but leaves dicts, message and error as they were.
     */
    fun bind(no: String) {
        if (orderNo == no) return
        orderNo = no; order = null; photoReqs = null
        refreshPendingPhotos()
        load()
    }

    /** 防止 load 频繁触发：上一轮没回来前不再发。 */
    private var refreshing = false

    /**
     * A call made while a fetch is still running is dropped, not deferred, and this applies to
     * silent reloads too.
     */
    fun load(showLoading: Boolean = true) {
        val no = orderNo ?: return
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            // 详情正文 / 必传照片 / 状态字典并行拉取；照片与字典取不到不影响正文。
            if (showLoading) loading = true
            error = null
            try {
                // coroutineScope waits for all three fetches before finally runs. If one throws
                // instead of returning a failed Result, the others are cancelled and the exception
                // passes through finally.
                coroutineScope {
                    val detailResult = async { repo.orderDetail(no) }
                    val reqResult = async { repo.photoRequirements(no) }
                    val dictResult = async { repo.eventDicts() }
                    // Only the detail failure sets error. Failed requirement or dictionary fetches
                    // silently keep the previous values.
                    detailResult.await().onSuccess { order = it }
                        .onFailure { e -> error = e.friendlyMessage() }
                    reqResult.await().onSuccess { photoReqs = it }
                    dictResult.await().onSuccess { dicts = it }
                }
            } finally {
                // Both flags are reset in finally, so an exception or a cancellation cannot leave
                // the spinner on or block later loads.
                loading = false
                refreshing = false
            }
            // Runs after the fetch, so queuedPhotoKeys is reread alongside the requirements just
            // received. It is skipped if the coroutine ended with an exception.
            refreshPendingPhotos()
        }
    }

    /**
     * The address is trimmed and anything under two characters is rejected; for example, "  A "
     * trims to "A", length 1, and only a message is shown. lat and lng are passed through as given
     * and may be null.
     */
    fun updateDestination(address: String, lat: Double? = null, lng: Double? = null, onDone: () -> Unit = {}) {
        val no = orderNo ?: return
        val text = address.trim()
        if (text.length < 2) {
            message = "目的地地址太短，请填写完整地址"
            return
        }
        if (submitting) return
        // Set before launching, as in deletePhoto, rather than inside the coroutine as in the
        // other actions, and cleared in finally.
        submitting = true
        viewModelScope.launch {
            try {
                repo.updateDestination(no, text, lat, lng).onSuccess {
                    message = "目的地已更新"
                    load(showLoading = false)
                    onDone()
                }.onFailure { message = it.friendlyMessage() }
            } finally {
                submitting = false
            }
        }
    }

    /** 上报单个事件。plateConfirmed 只在 arrive 时由调用方传入，其它事件传 null。 */
    fun report(event: String, remark: String? = null, plateConfirmed: Boolean? = null, onSuccess: () -> Unit = {}) {
        // Returns silently when no order is bound or another action is submitting.
        val no = orderNo ?: return
        if (submitting) return
        // 完工前先在本地检查必传照片和里程，缺了直接提示。
        if (event == "complete") {
            val missingPhotos = photoReqs?.missingRequired.orEmpty()
            if (missingPhotos.isNotEmpty()) {
                val names = missingPhotos.take(5).joinToString("、") { it.displayName() }
                // At most five names are listed; with 7 items missing, five names are followed by
                // " 等 7 项".
                val more = if (missingPhotos.size > 5) " 等 ${missingPhotos.size} 项" else ""
                message = "还有必传照片没拍：$names$more。请在「现场照片」里按清单补传后再完工"
                return
            }
            val missingMileage = order?.missingMileage.orEmpty()
            if (missingMileage.isNotEmpty()) {
                message = "完工前请先填报里程：${missingMileage.joinToString("、") { it.mileageItemName() }}"
                return
            }
        }
        viewModelScope.launch {
            submitting = true
            // Uses the last fix converted to GCJ-02. A missing or invalid fix sends null
            // coordinates and does not block the report.
            val point = currentPoint()?.takeIf { it.isValid }
            val result = repo.reportEvent(
                no,
                WorkEventRequest(
                    event = event,
                    lat = point?.lat,
                    lng = point?.lng,
                    // 事件发生时刻（客户端时间）。
                    clientAt = TimeFmt.clientNowIso(),
                    remark = remark?.takeIf { it.isNotBlank() },
                    plateConfirmed = plateConfirmed,
                ),
            )
            // On success, complete also raises the done overlay. onSuccess is called right after
            // the silent reload is requested, not after it finishes.
            result.onSuccess {
                message = "已上报：${it.eventLabel ?: event}"
                if (event == "complete") showDoneOverlay = true
                load(showLoading = false)
                onSuccess()
            }.onFailure { message = it.friendlyMessage() }
            // Cleared only after the result is handled, so the guard covers the whole request.
            submitting = false
        }
    }

    /**
     * 保存本单里程与现场情况；全部为空时只提示，不发请求。
     */
    fun saveMileage(
        mileageGo: Double? = null,
        mileageWork: Double? = null,
        mileageBack: Double? = null,
        wheelCount: Int? = null,
        undergroundFloor: Int? = null,
        onDone: () -> Unit = {},
    ) {
        val no = orderNo ?: return
        if (submitting) return
        // Only null counts as empty, so a value of 0 is saved. For example, wheelCount = 0 with
        // everything else null still sends a request.
        if (mileageGo == null && mileageWork == null && mileageBack == null && wheelCount == null && undergroundFloor == null) {
            message = "请至少填写一项"
            return
        }
        viewModelScope.launch {
            submitting = true
            repo.reportMileage(no, mileageGo, mileageWork, mileageBack, wheelCount, undergroundFloor)
                .onSuccess {
                    message = "里程已保存"
                    load(showLoading = false)
                    onDone()
                }
                .onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /**
     * 现场情况（小轮数量 / 地库层数）确认。
     * - 两项都空：流程要求 one_required 时拦下提示，否则直接放行。
     * - 填了任一项：保存后再放行。
     */
    fun saveSiteCondition(wheelCount: Int?, undergroundFloor: Int?, onDone: () -> Unit = {}) {
        // When both values are null, the result depends on order.flow.siteCondition.
        // "one_required" blocks with a message; any other value, or no order at all, calls onDone
        // at once with no request.
        if (wheelCount == null && undergroundFloor == null) {
            if (order?.flow?.siteCondition == "one_required") {
                message = "请先选择小轮数量或地库层数"
                return
            }
            onDone()
            return
        }
        // Reuses saveMileage with only the two site fields, so the mileage fields go as null.
        // onDone runs only after that save succeeds. If another action is submitting, saveMileage
        // returns and onDone is not called.
        saveMileage(undergroundFloor = undergroundFloor, wheelCount = wheelCount, onDone = onDone)
    }

    /** 报附加费（清空列表=清除）。 */
    fun saveSurcharge(items: List<SurchargeItemRequest>, note: String? = null, onDone: () -> Unit = {}) {
        // An empty items list is still sent; the success message then reports clearing instead of
        // a total.
        val no = orderNo ?: return
        if (submitting) return
        viewModelScope.launch {
            submitting = true
            repo.reportSurcharge(no, items, note)
                .onSuccess {
                    // The total shown is surchargeAmount from the server response, not a sum
                    // computed locally from items.
                    message = if (items.isEmpty()) "附加费已清空" else "附加费已保存（合计 ¥${it.surchargeAmount}）"
                    load(showLoading = false)
                    onDone()
                }
                .onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /** 记录收款或稍后收款（skip=true）。 */
    fun settle(settlementType: String, amount: Double? = null, skip: Boolean = false, onDone: () -> Unit = {}) {
        // With skip true, deferred payment is recorded. amount is passed exactly as given, null
        // included.
        val no = orderNo ?: return
        if (submitting) return
        viewModelScope.launch {
            submitting = true
            repo.settle(no, settlementType, amount, skip)
                .onSuccess {
                    message = if (skip) "已记录：稍后收款" else "已记录收款"
                    load(showLoading = false)
                    onDone()
                }
                .onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /** 完工入口：依次保存里程、附加费、收款，全部成功后再上报完工。 */
    fun submitCompletion(
        mileageGo: Double?,
        mileageWork: Double?,
        mileageBack: Double? = null,
        mileageOther: Double? = null,
        wheelCount: Int?,
        surchargeItems: List<SurchargeItemRequest>,
        surchargeNote: String?,
        settlementType: String?,
        settleAmount: Double?,
        onDone: () -> Unit = {},
    ) {
        val no = orderNo ?: return
        if (submitting) return
        // The three saves run in sequence inside one coroutine. The first failure's message is
        // kept in failed, and the later saves are skipped.
        viewModelScope.launch {
            submitting = true
            var failed: String? = null
            // Mileage is sent only when at least one of these five fields is non-null. Here
            // mileageOther is included, which saveMileage never passes.
            if (mileageGo != null || mileageWork != null || mileageBack != null || mileageOther != null || wheelCount != null) {
                repo.reportMileage(no, mileageGo, mileageWork, mileageBack, wheelCount, mileageOther = mileageOther)
                    .onFailure { failed = it.friendlyMessage() }
            }
            if (failed == null) {
                // The surcharge call is made even for an empty list, which is the same request
                // saveSurcharge reports as clearing.
                repo.reportSurcharge(no, surchargeItems, surchargeNote)
                    .onFailure { failed = it.friendlyMessage() }
            }
            // Settlement is skipped when settlementType is null. Otherwise a null settleAmount is
            // sent with skip = true, and an amount such as 120.0 is sent with skip = false.
            if (failed == null && settlementType != null) {
                repo.settle(no, settlementType, settleAmount, settleAmount == null)
                    .onFailure { failed = it.friendlyMessage() }
            }
            // Cleared before calling runStageAction, because that method returns early while
            // submitting is true.
            submitting = false
            // Any failure ends here with a prefixed message and no complete event. Saves that
            // already succeeded are not undone.
            failed?.let {
                message = "保存失败：$it"
                return@launch
            }
            // The reload is only launched, not awaited, before runStageAction applies the photo,
            // queued-photo and signature checks and hands complete to report, which runs its own
            // precheck as well.
            load(showLoading = false)
            runStageAction(listOf("complete"), onDone = onDone)
        }
    }

    /** 放空：reasonCode 与 remark 至少填一项。 */
    fun emptyRun(type: String, reasonCode: String?, remark: String?, onDone: () -> Unit = {}) {
        val no = orderNo ?: return
        if (submitting) return
        // A blank string counts as missing; for example, reasonCode null with remark "  " is
        // rejected.
        if (reasonCode.isNullOrBlank() && remark.isNullOrBlank()) {
            message = "请选择或填写放空原因"
            return
        }
        viewModelScope.launch {
            submitting = true
            val point = currentPoint()?.takeIf { it.isValid }
            // The remark is trimmed and sent as null when blank, along with the fix and the
            // order's rescue address. Unlike most actions, no reload follows success.
            repo.emptyRun(no, type, reasonCode, remark?.trim()?.takeIf { it.isNotBlank() }, point?.lat, point?.lng, order?.locationAddress)
                .onSuccess {
                    message = "已放空，订单已结束"
                    onDone()
                }
                .onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    fun uploadSign(file: File, signType: String = "driver_sign") {
        val no = orderNo ?: return
        launchUpload {
            val point = currentPoint()?.takeIf { it.isValid }
            repo.uploadSign(no, file, signType, point?.lat, point?.lng)
                .onSuccess {
                    message = "签名已上传"
                    // The signature file is deleted once uploaded. On failure it is either handed
                    // to the outbox or deleted.
                    file.delete()
                    load(showLoading = false)
                }
                .onFailure { e ->
                    // 可重试的错误先入待传队列，有网后自动补传；否则删文件并提示。
                    val queued = e.isRetryableUploadError() &&
                        PhotoOutbox.enqueue(ServiceLocator.context, file, no, signType, "签名", signType, point?.lat, point?.lng, order?.locationAddress, "sign", "sign")
                    // After a successful enqueue, the flusher is notified through refreshPending
                    // and the badge counts are reread.
                    if (queued) PhotoOutboxFlusher.refreshPending(ServiceLocator.context).also { refreshPendingPhotos() }
                    // When queued, the file stays on disk for the outbox and the detail reloads.
                    // When not queued, because the error is not retryable or enqueue returned
                    // false, the file is deleted and the server's error is shown.
                    if (queued) {
                        message = "当前没信号，签名已存在手机上，有网络后会自动补传"
                        load(showLoading = false)
                    } else {
                        file.delete()
                        message = e.friendlyMessage()
                    }
                }
        }
    }

    /** 生成电子工单，成功后把链接交给 onReady。 */
    fun generateEleOrder(onReady: (url: String) -> Unit = {}) {
        val no = orderNo ?: return
        if (submitting) return
        viewModelScope.launch {
            submitting = true
            repo.generateEleOrder(no)
                .onSuccess {
                    message = "电子工单已生成：${it.eleOrderNo ?: ""}"
                    load(showLoading = false)
                    // A missing url is passed as an empty string, so onReady is called on every
                    // success. A missing eleOrderNo likewise leaves an empty suffix in the
                    // message.
                    onReady(it.url ?: "")
                }
                .onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /** 上传一段现场录音；可重试的失败复用照片待传队列。 */
    fun uploadAudio(file: File, durationSec: Int? = null) {
        val no = orderNo ?: return
        launchUpload {
            val point = currentPoint()?.takeIf { it.isValid }
            repo.uploadAudio(no, file, durationSec, point?.lat, point?.lng, order?.locationAddress)
                .onSuccess {
                    message = "录音已上传（第 ${it.audioCount} 条）"
                    file.delete()
                    load(showLoading = false)
                }
                .onFailure { e ->
                    if (!e.isRetryableUploadError()) {
                        file.delete()
                        message = e.friendlyMessage()
                        return@onFailure
                    }
                    // 可重试：录音入待传队列（bizType=audio），有网后自动补传。
                    val queued = PhotoOutbox.enqueue(
                        ServiceLocator.context, file, no,
                        "audio", "现场录音",
                        null, point?.lat, point?.lng,
                        order?.locationAddress, "record", "audio",
                        durationSec,
                    )
                    if (queued) PhotoOutboxFlusher.refreshPending(ServiceLocator.context).also { refreshPendingPhotos() }
                    // On a retryable failure the recording stays on disk whether or not enqueue
                    // succeeded, and the message tells the two cases apart.
                    message = if (queued) "当前没信号，录音已保存在手机上，有网络后会自动补传"
                    else "录音上传失败：${e.friendlyMessage()}，录音文件已保留，请稍后重试"
                }
        }
    }

    /**
     * 上传现场视频：读出系统相机录好的文件，超过 48MB 直接提示重拍，否则上传；
     * 结束后删除本地副本，上传成功时同时删除相机产物。
     */
    fun uploadVideo(context: Context, uri: Uri) {
        val no = orderNo ?: return
        launchUpload {
            // The copy runs on the IO dispatcher while this upload holds the mutex. A null return
            // is treated as a read failure, and the camera capture is deleted.
            val file = withContext(Dispatchers.IO) { copyVideoToCache(context, uri) }
            if (file == null) {
                message = "读取视频失败，请重拍"
                PhotoCapture.deleteCapture(context, uri)
                return@launchUpload
            }
            // 48MB
            if (file.length() > VIDEO_MAX_BYTES) {
                // Megabytes are shown by integer division; for example, 60,000,000 bytes shows as
                // 57MB. The capture at uri is kept in this case, and only the cached copy is
                // deleted.
                message = "视频过大（${file.length() / 1024 / 1024}MB），上限 48MB，请缩短到 1 分钟内重拍"
                file.delete()
                return@launchUpload
            }
            val point = currentPoint()?.takeIf { it.isValid }
            repo.uploadVideo(no, file, lat = point?.lat, lng = point?.lng, address = order?.locationAddress)
                .onSuccess {
                    message = "视频已上传（第 ${it.videoCount} 条，仅存本系统留证）"
                    // 上传成功才删系统相机产物。
                    PhotoCapture.deleteCapture(context, uri)
                    load(showLoading = false)
                }
                .onFailure { message = it.friendlyMessage() }
            // The cached copy is deleted after success and after failure alike. A failed video is
            // not queued for retry, unlike signatures and audio.
            file.delete()
        }
    }

    /**
     * 拒单：必须填写原因，连同原因码和当前位置一起上报；成功后回调 onDone。
     */
    fun reject(reasonCode: String?, reasonText: String, onDone: () -> Unit = {}) {
        val no = orderNo ?: return
        if (submitting) return
        // Reason text is required even when reasonCode is given. It is trimmed before both the
        // check and the request.
        val text = reasonText.trim()
        if (text.isBlank()) {
            message = "请说明拒单原因，调度要据此改派"
            return
        }
        viewModelScope.launch {
            submitting = true
            val point = currentPoint()?.takeIf { it.isValid }
            repo.reportEvent(
                no,
                WorkEventRequest(
                    event = "reject",
                    lat = point?.lat,
                    lng = point?.lng,
                    remark = text,
                    clientAt = TimeFmt.clientNowIso(),
                    reasonCode = reasonCode,
                ),
            ).onSuccess {
                // No reload follows, unlike reportAbnormal; onDone runs right after the message.
                message = "已拒单，订单已退回调度重新派单"
                onDone()
            }.onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /**
     * 上报异常（report 事件），带异常类型码与备注；成功后刷新详情并回调 onDone。
     */
    fun reportAbnormal(typeCode: String?, note: String?, onDone: () -> Unit = {}) {
        val no = orderNo ?: return
        if (submitting) return
        // Nothing is validated locally: typeCode may be null, and a blank note is sent as null.
        viewModelScope.launch {
            submitting = true
            val point = currentPoint()?.takeIf { it.isValid }
            repo.reportEvent(
                no,
                WorkEventRequest(
                    event = "report",
                    lat = point?.lat,
                    lng = point?.lng,
                    clientAt = TimeFmt.clientNowIso(),
                    remark = note?.trim()?.takeIf { it.isNotBlank() },
                    reasonCode = typeCode,
                ),
            ).onSuccess {
                message = "已报备，调度会尽快处理"
                load(showLoading = false)
                onDone()
            }.onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /** 上传一张现场照片；GPS 取不到也照常上传，可重试的失败转入待传队列。 */
    fun uploadPhoto(
        context: Context, uri: Uri, photoKey: String? = null, photoName: String? = null,
        captureSource: String = "camera", replacePhotoId: Int? = null,
    ) {
        // The order number is captured when the upload is requested, so the upload still targets
        // that order if bind switches orders before it runs.
        val no = orderNo ?: return
        // 压缩、定位、上传、替换旧照与失败入队都在 uploadPhotoBody 里。
        launchUpload { uploadPhotoBody(context, uri, no, photoKey, photoName, captureSource, replacePhotoId) }
    }

    /** 照片入待传队列；GPS 无效时 lat/lng 传 null。 */
    internal fun enqueueForRetry(
        context: Context, file: File, orderNo: String, photoKey: String?, photoName: String?, point: GeoPoint?, captureSource: String?,
    ): Boolean {
        // A null photoKey becomes "other" in the key slot and a null photoName becomes a default
        // label, while the raw photoKey, possibly null, fills the next slot. Coordinates are sent
        // only from a valid point.
        val queued = PhotoOutbox.enqueue(
            context, file, orderNo,
            photoKey ?: "other",
            photoName ?: "技师上传",
            photoKey,
            point?.takeIf { it.isValid }?.lat,
            point?.takeIf { it.isValid }?.lng,
            order?.locationAddress,
            captureSource,
        )
        // refreshPending runs only when the entry was stored, but the counts are reread either
        // way. The caller uses the returned flag to decide what to do with the file.
        if (queued) PhotoOutboxFlusher.refreshPending(context)
        refreshPendingPhotos()
        return queued
    }

    /** 必传清单是否已下发（供 UI 决定"按项上传"还是"兜底上传"）。 */
    val hasPhotoTemplate: Boolean
        get() = photoReqs?.supported == true && !photoReqs?.steps.isNullOrEmpty()

    /** 下一张必传项：优先后端给的 nextRequiredKey，找不到则取第一个未上传的必传项。 */
    val nextRequiredItem: PhotoRequirementItem?
        get() {
            // Prefers the server's nextRequiredKey. If that key matches no item, it falls back to
            // the first required item that is not yet uploaded, or null if there is none.
            val reqs = photoReqs ?: return null
            val key = reqs.nextRequiredKey
            val next = reqs.items.find { it.key == key }
            return next ?: reqs.items.firstOrNull { it.isRequired && !it.uploaded }
        }

    /** 当前必传完成进度 (done, total)。 */
    val requiredProgress: Pair<Int, Int>
        get() = (photoReqs?.requiredDone ?: 0) to (photoReqs?.requiredTotal ?: 0)

    /** 最近一次定位，转换为 GCJ-02；取不到返回 null。 */
    internal fun currentPoint(): GeoPoint? = runCatching {
        // Any exception from the tracker or the transform gives null. Callers still check isValid,
        // because a returned point may not be valid.
        ServiceLocator.locationTracker.lastKnown()?.let { CoordTransform.wgs84ToGcj02(it.latitude, it.longitude) }
    }.getOrNull()

    /** 下一步要上报的事件。优先用后端 workNode，为 null 时按 status 推导。 */
    val nextEvent: String? get() {
        // Completed and cancelled orders have no next event, whatever their workNode says.
        val o = order ?: return null
        if (o.status == "completed" || o.status == "cancelled") return null
        // The server's workNode takes precedence; otherwise deriveWorkNode maps the status. For
        // example, status "arrived" with no workNode becomes ARRIVE, whose next event is
        // check_finish.
        val node = o.workNode ?: deriveWorkNode(o.status) ?: return null
        // Each node maps to the event that leaves it. Any other node, including FINISH and CANCEL
        // from deriveWorkNode, gives null.
        return when (node) {
            "WAIT_ACCEPT" -> "accept"
            "ACCEPT" -> "depart"
            "DEPART" -> "arrive"
            "ARRIVE" -> "check_finish"
            "CHECK_FINISH" -> "work"
            "WORK_FINISH" -> "transfer"
            "TRANSFER" -> "arrive_target"
            "ARRIVE_TARGET" -> "complete"
            else -> null
        }
    }

    /** 由订单状态推导工作节点。 */
    private fun deriveWorkNode(status: String?): String? = when (status) {
        // rescuing maps straight to WORK_FINISH, so a rescuing order with no workNode gets
        // transfer as its next event, not work.
        null -> null
        "pending", "assigned" -> "WAIT_ACCEPT"
        "accepted" -> "ACCEPT"
        "en_route" -> "DEPART"
        "arrived" -> "ARRIVE"
        "rescuing" -> "WORK_FINISH"
        "completed" -> "FINISH"
        "cancelled" -> "CANCEL"
        else -> null
    }

    /**
     * The map is built on every read, and an event with no entry gives null.
     */
    val nextEventLabel: String? get() = nextEvent?.let {
        mapOf(
            "accept" to "接单",
            "depart" to "出发前往",
            "arrive" to "到达救援地",
            "check_finish" to "提交勘验资料",
            "work" to "开始施救",
            "transfer" to "装车完成，前往目的地",
            "arrive_target" to "到达目的地",
            "complete" to "完工提交",
        )[it]
    }

    /** 当前阶段，无订单时为 OFFER。 */
    val stage: WorkStage get() = order?.stage() ?: WorkStage.OFFER

    /** 当前一键动作（按钮文案 + 上报事件链）。 */
    val stageAction: StageAction? get() = order?.stageAction()

    /** 当前阶段还没拍的强制必传项。 */
    fun missingPhotosForStage(stage: WorkStage): List<PhotoRequirementItem> {
        val reqs = photoReqs ?: return emptyList()
        // Enforced only when the requirements say enforceLocal or come from the platform or
        // default source. Otherwise nothing counts as missing and the stage checks pass.
        if (!(reqs.enforceLocal || reqs.source == "platform" || reqs.source == "default")) return emptyList()
        val steps = stage.photoSteps()
        if (steps.isEmpty()) return emptyList()
        // 本机已离线拍好待传的项不算缺失。
        val queued = queuedPhotoKeys
        // An item is missing when it is enforced, belongs to one of the stage's photo steps, is
        // not uploaded and is not waiting in the outbox. An unuploaded item whose key is queued
        // appears in queuedPhotosForStage instead.
        return reqs.items.filter { it.enforced && it.step in steps && !it.uploaded && it.key !in queued }
    }

    /** 当前阶段已离线拍好、待传的必传项（用户不用重拍）。 */
    fun queuedPhotosForStage(stage: WorkStage): List<PhotoRequirementItem> {
        // Does not check the requirement source, so queued items are reported even when
        // missingPhotosForStage enforces nothing.
        val reqs = photoReqs ?: return emptyList()
        val steps = stage.photoSteps()
        if (steps.isEmpty()) return emptyList()
        val queued = queuedPhotoKeys
        return reqs.items.filter { it.enforced && it.step in steps && !it.uploaded && it.key in queued }
    }

    /**
     * 本阶段有待传照片时挡住推进：提示不用重拍，并立即触发一次手动补传。
     */
    private fun blockOnQueuedPhotos(stage: WorkStage): Boolean {
        // Returns true to stop the caller whenever any stage item is queued. The flush it starts
        // runs in the background, and the action must be triggered again after it completes.
        val qp = queuedPhotosForStage(stage)
        if (qp.isEmpty()) return false
        val names = qp.take(5).joinToString("、") { it.displayName() }
        message = "已拍待传：$names（当前没信号，照片在手机上，不用重拍）。正在补传，传完即可继续"
        viewModelScope.launch {
            // Flush errors are swallowed. The counts are reread either way, so queuedPhotoKeys
            // reflects what actually went up.
            runCatching { PhotoOutboxFlusher.flush(ServiceLocator.context, ServiceLocator.repository, true) }
            refreshPendingPhotos()
        }
        return true
    }

    /**
     * 完工前还缺的签名（拖车：接车人 + 技师；现场：车主 + 技师），返回中文名。
     */
    fun missingSignatures(): List<String> {
        // A signature counts as present when any photo on the order carries its key. With no order
        // loaded, both onsite signatures are reported missing.
        val keys = (order?.photos ?: emptyList()).mapNotNull { it.photoKey }.toSet()
        // Any branch other than "tow", null included, uses the owner-and-technician pair.
        val isTow = (order?.workBranch ?: "onsite") == "tow"
        val required = if (isTow) listOf("receiver_sign" to "接车人签名", "driver_sign" to "技师签名")
        else listOf("owner_sign" to "车主签名", "driver_sign" to "技师签名")
        return required.filter { it.first !in keys }.map { it.second }
    }

    /**
     * 删除一张照片，成功后静默刷新详情，失败时提示原因。
     */
    fun deletePhoto(photo: OrderPhoto) {
        val no = orderNo ?: return
        if (submitting) return
        // Set before launching and cleared in finally, so the guard is released even if the call
        // throws.
        submitting = true
        viewModelScope.launch {
            try {
                repo.deletePhoto(no, photo.id)
                    .onSuccess {
                        message = "已删除「${photo.photoTypeName ?: photo.photoKey ?: "照片"}」"
                        load(showLoading = false)
                    }
                    .onFailure { message = it.friendlyMessage() }
            } finally {
                submitting = false
            }
        }
    }

    /** 地址搜索，返回候选地点。 */
    suspend fun searchPlaces(keywords: String): Result<PlaceSearchData> = repo.searchPlaces(keywords)

    /** 反向地理编码：把坐标转成地址文本。 */
    suspend fun reversePlace(lat: Double, lng: Double): Result<String?> = repo.reversePlace(lat, lng)

    /**
     * 按阶段动作上报事件链：先做照片/签名预检；单事件走 report，
     * 多事件依次上报，遇错即停并提示是哪一步失败。
     */
    fun runStageAction(events: List<String>, plateConfirmed: Boolean? = null, onDone: () -> Unit = {}) {
        // An empty list does nothing, not even a message.
        if (events.isEmpty()) return
        val no = orderNo ?: return
        if (submitting) return
        // check_finish needs every enforced photo of the current stage taken and none of them
        // still queued. The stage comes from the order as currently loaded.
        if (events.any { it == "check_finish" }) {
            // 勘验前：缺验车照直接提示该拍哪些。
            val missing = missingPhotosForStage(stage)
            if (missing.isNotEmpty()) {
                val names = missing.take(5).joinToString("、") { it.displayName() }
                val more = if (missing.size > 5) " 等 ${missing.size} 项" else ""
                message = "验车照还没拍齐：$names$more。请按清单补齐后再开始施工"
                return
            }
            // 照片齐了但还有待传的，先挡住。
            if (blockOnQueuedPhotos(stage)) return
        }
        // 完工前：检查必传照片、待传照片和签名。
        if (events.any { it == "complete" }) {
            // The same stage check runs again. A list that holds both check_finish and complete
            // has already passed it in the block above.
            val missing = missingPhotosForStage(stage)
            if (missing.isNotEmpty()) {
                message = "还有必传照片没拍：${missing.take(5).joinToString("、") { it.displayName() }}"
                return
            }
            if (blockOnQueuedPhotos(stage)) return
            val missingSigns = missingSignatures()
            if (missingSigns.isNotEmpty()) {
                message = "请先完成${missingSigns.joinToString("、")}，再提交审核"
                return
            }
        }
        // A single event is delegated to report, which handles submitting, location and its own
        // complete precheck.
        if (events.size == 1) {
            // 到达时随 arrive 一并上报车牌核验结果。
            val e = events.first()
            if (e == "arrive") report(e, plateConfirmed = plateConfirmed, onSuccess = onDone) else report(e, onSuccess = onDone)
            return
        }
        // 多事件链：先确认本阶段必传照片齐全。
        val missing = missingPhotosForStage(stage)
        if (missing.isNotEmpty()) {
            val names = missing.take(5).joinToString("、") { it.displayName() }
            val more = if (missing.size > 5) " 等 ${missing.size} 项" else ""
            message = "还有必传照片没拍：$names$more。请按清单从下往上补齐后再继续"
            return
        }
        if (blockOnQueuedPhotos(stage)) return
        viewModelScope.launch {
            submitting = true
            val point = currentPoint()?.takeIf { it.isValid }
            var failed = false
            // All events share one location fix, but each gets its own clientAt. The loop
            // stops at the first failure; events already sent stay reported, and onDone is not
            // called.
            for (event in events) {
                if (failed) break
                val r = repo.reportEvent(no, WorkEventRequest(
                    event = event, lat = point?.lat, lng = point?.lng,
                    clientAt = TimeFmt.clientNowIso(),
                ))
                // Only the last event's success sets a message, and intermediate successes are
                // silent. If the last code also appears earlier in the list, the comparison
                // matches both.
                r.onSuccess { if (event == events.last()) message = "已上报：${it.eventLabel ?: event}" }
                    .onFailure {
                        failed = true
                        message = "「${Labels.eventOf(event)}」上报失败：${it.friendlyMessage()}"
                    }
            }
            // Cleared after the loop, whether or not a step failed.
            submitting = false
            if (!failed) {
                load(showLoading = false)
                // onDone 只在整条链都成功时回调。
                onDone()
            }
        }
    }

    /** 保存预计到达分钟数（1~1440）。 */
    fun saveEta(minutes: Int) {
        val no = orderNo ?: return
        // The range is inclusive: 1 and 1440 pass, while 0 or 1441 only show the message.
        if (minutes !in 1..1440) { message = "预计到达时间请填 1~1440 分钟"; return }
        viewModelScope.launch {
            // No submitting guard applies here, so each call launches its own request.
            repo.saveEta(no, minutes)
                .onSuccess {
                    message = "已记录：预计 $minutes 分钟后到达"
                    load(showLoading = false)
                }
                .onFailure {
                    // Every failure shows this same text, whatever the error.
                    message = "已记录在手机上（预计 $minutes 分钟到达），稍后会自动同步"
                }
        }
    }

    /**
     * The only way to clear the overlay that report raises after complete.
     */
    fun dismissDoneOverlay() {
        showDoneOverlay = false
    }

    /**
     * A null order and a null flag both read as false.
     */
    val contactRequired: Boolean get() = order?.contactRequired == true

    /** 是否已有沟通记录。 */
    val hasContactLog: Boolean get() = !order?.contactNote.isNullOrBlank()

    fun saveContact(note: String, onDone: () -> Unit = {}) {
        val no = orderNo ?: return
        if (submitting) return
        val text = note.trim()
        // Trimmed text under five characters is rejected; for example, "  ok  " trims to length 2.
        if (text.length < 5) { message = "沟通记录太短：请写清「确认故障、确认位置、告知到达时间」"; return }
        viewModelScope.launch {
            submitting = true
            repo.saveContact(no, text).onSuccess { message = "沟通记录已保存"; load(showLoading = false); onDone() }
                .onFailure { message = it.friendlyMessage() }
            submitting = false
        }
    }

    /** 当前点到救援地距离（米，可能 null 没定位）。 */
    fun distanceToRescuePoint(): Double? {
        // Returns null at the first missing piece: the order, either rescue coordinate, or a valid
        // current fix. An exception from distanceMeters also gives null.
        val o = order ?: return null
        val plat = o.locationLat ?: return null
        val plng = o.locationLng ?: return null
        val here = currentPoint() ?: return null
        if (!here.isValid) return null
        // 两点都是 GCJ-02，直接算距离。
        return runCatching { CoordTransform.distanceMeters(GeoPoint(plat, plng), here) }.getOrNull()
    }

    /** 当前点到目的地距离（米，可能 null）。 */
    fun distanceToDestination(): Double? {
        // Same steps as distanceToRescuePoint, measured against the destination coordinates.
        val o = order ?: return null
        val dLat = o.destinationLat ?: return null
        val dLng = o.destinationLng ?: return null
        val here = currentPoint() ?: return null
        if (!here.isValid) return null
        return runCatching { CoordTransform.distanceMeters(GeoPoint(dLat, dLng), here) }.getOrNull()
    }

    /** 当前节点（用于决定显示哪个距离）。 */
    val currentNode: String? get() {
        // Same fallback as nextEvent but without excluding finished orders, so completed or
        // cancelled orders give FINISH or CANCEL when workNode is null.
        val o = order ?: return null
        return o.workNode ?: deriveWorkNode(o.status)
    }

    /** 转运阶段（WORK_FINISH / TRANSFER / ARRIVE_TARGET）。 */
    val isTransferring: Boolean get() =
        currentNode == "WORK_FINISH" || currentNode == "TRANSFER" || currentNode == "ARRIVE_TARGET"

    /** 转运阶段到目的地的剩余距离（米），其它阶段为 null。 */
    fun remainingMeters(): Double? = if (isTransferring) distanceToDestination() else null

    /** 可取消：未完工且未撤销。 */
    val canCancel: Boolean
        get() {
            // A null order gives false; only completed and cancelled statuses exclude an order.
            val o = order ?: return false
            return o.status != "completed" && o.status != "cancelled"
        }

    /** 可拒单：未拒过，且状态在字典允许范围内；字典未加载时只允许 pending/assigned。 */
    val canReject: Boolean
        get() {
            // An order that already has rejectedAt can never be rejected again. A non-empty
            // dictionary list replaces the pending/assigned default entirely.
            val o = order ?: return false
            if (o.rejectedAt != null) return false
            val allowed = dicts?.rejectableStatuses
            return if (allowed.isNullOrEmpty()) o.status == "pending" || o.status == "assigned" else o.status in allowed
        }

    /** 可上报异常：未完工且未撤销。 */
    val canReport: Boolean
        get() {
            val o = order ?: return false
            return o.status != "completed" && o.status != "cancelled"
        }

    /** 可放空：状态在字典允许范围内；字典未加载时用本地默认列表。 */
    val canEmptyRun: Boolean
        get() {
            // The built-in fallback allows accepted, en_route, arrived and rescuing. A non-empty
            // dictionary list replaces it.
            val o = order ?: return false
            val allowed = dicts?.emptyRunnableStatuses
            return if (allowed.isNullOrEmpty()) o.status in listOf("accepted", "en_route", "arrived", "rescuing") else o.status in allowed
        }

    /** 可改费用：订单未撤销。 */
    val canEditMoney: Boolean
        get() = order?.let { it.status != "cancelled" } ?: false

    /** 结算状态：settled 已记录收款 / skipped 稍后收款 / none 待记录。 */
    val settleState: String
        get() {
            // settledAt is checked first, so an order with both timestamps reads as settled.
            val o = order ?: return "none"
            return when {
                o.settledAt != null -> "settled"
                o.settleSkippedAt != null -> "skipped"
                else -> "none"
            }
        }
}
