/*
 * Keeps the technician home screen state as Compose state: the profile, active orders, unread
 * message count, the online switch and a pop-up dispatch offer. Orders are loaded by refresh.
 * Refresh runs at creation, on each push event, from a polling loop, and after online changes or
 * offer actions. A refreshing flag drops overlapping calls. After each successful order load,
 * maybeOffer may raise the first waiting, unrejected, not-yet-offered order while online.
 * Accepting or rejecting reports a work event, guarded by offerBusy, and triggers a silent refresh
 * on success.
 */
package com.almerex.rescue.technician.ui.home

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.core.AppVisibility
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.core.WorkState
import com.almerex.rescue.technician.data.api.WorkEventRequest
import com.almerex.rescue.technician.data.api.friendlyMessage
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.data.model.TechMessage
import com.almerex.rescue.technician.data.model.Technician
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import com.almerex.rescue.technician.location.LocationService
import com.almerex.rescue.technician.util.Labels
import com.almerex.rescue.technician.util.TimeFmt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 首页：工作台主页。展示身份与在线开关、可接订单（等待接单）、进行中的订单。 */
class HomeViewModel(private val repo: TechnicianRepository) : ViewModel() {

    /**
     * Starts from the session's cached technician; refresh replaces it whenever the profile call
     * succeeds.
     */
    var technician by mutableStateOf(repo.session.technician); private set
    var activeOrders by mutableStateOf<List<RescueOrder>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * The screen can write this; consumeNotice clears it once it has been shown.
     */
    var notice by mutableStateOf<String?>(null)
    var unreadMessages by mutableStateOf(0); private set
    // 有派单（等待接单）待处理时弹出，未接 = 继续待派，已接 = 关闭弹窗
    var offer by mutableStateOf<RescueOrder?>(null); private set
    /**
     * Order numbers already offered. Nothing here clears the set, so an order offered once is not
     * offered again by this view model, even after going offline and back online.
     */
    private val seenOffers = mutableSetOf<String>()
    var offerBusy by mutableStateOf(false); private set

    /**
     * Times of the last successful profile and message fetches. Because they start at 0, the first
     * silent refresh fetches both.
     */
    private var lastProfileAt = 0L
    private var lastMessagesAt = 0L

    // 是否可接单（是否上报位置 + 弹派单）
    var online by mutableStateOf(false); private set

    /**
     * online is set before refresh, so the first successful order load can already raise an offer.
     */
    init {
        // 已登录则默认上线并启动位置上报。
        if (repo.session.isLoggedIn()) {
            online = true
            // If the start fails, runCatching swallows the error and online stays true.
            runCatching { LocationService.start(ServiceLocator.context) }
        }
        refresh()
        startPolling()
        observePush()
    }

    /**
     * 收到订单推送即静默刷新；派单弹窗在刷新后由 maybeOffer 判定。
     */
    private fun observePush() {
        viewModelScope.launch {
            OrderPushClient.flow.collect {
                refresh(showLoading = false)
            }
        }
    }

    /**
     * 权限弹窗处理完后由界面递过来：授予且在线时立刻启动位置服务。
     */
    fun onLocationPermissionResult(context: Context, granted: Boolean) {
        if (granted && online) runCatching { LocationService.start(context) }
    }

    /** 按状态优先级降序排列的订单 */
    val homeOrders: List<RescueOrder>
        get() = activeOrders.sortedByDescending { statusPriority(it.status) }

    /** 状态在 [Labels.ORDER_STATUS] 流程顺序中的位置，越往后越优先；未知状态最低（-1）。 */
    private fun statusPriority(status: String?): Int = Labels.ORDER_STATUS.keys.indexOf(status)

    /**
     * With 7 active orders, the first 5 by priority are listed and hiddenOrderCount gives 7 - 5 =
     * 2.
     */
    val homeOrdersCapped: List<RescueOrder>
        get() = homeOrders.take(MAX_HOME_ORDERS)

    val hiddenOrderCount: Int get() = (homeOrders.size - MAX_HOME_ORDERS).coerceAtLeast(0)

    val activeCount: Int get() = activeOrders.size
    val busy: Boolean get() = activeOrders.isNotEmpty()

    /** 上线 = 开始实时上报位置(可接单)；下线 = 停止上报位置(不可接单)。 */
    fun setOnline(context: Context, value: Boolean) {
        // Setting the current value again returns here, so no duplicate heartbeat or location
        // start happens.
        if (value == online) return
        online = value
        // The cleared order stays in seenOffers, so it is not offered again after going back
        // online.
        if (!value) offer = null
        viewModelScope.launch {
            if (value) {
                // 开始位置上报；返回值标明真/假上报，不让用户以为已上线其实没在发位置。
                val tracking = LocationService.start(context)
                // Sends "busy" when WorkState.busy holds, otherwise "online". The heartbeat result
                // is not checked.
                repo.heartbeat(null, null, status = if (WorkState.busy) "busy" else "online")
                notice = if (tracking)
                    "已上线，位置正在上报"
                else
                    "已上线，但未授予定位权限，位置无法上报（请在设置里开启定位）"
                // Since online is now true, this refresh lets maybeOffer raise a waiting order.
                refresh(showLoading = false)
            } else {
                repo.heartbeat(null, null, status = "offline")
                // The offline heartbeat is sent before location reporting stops.
                LocationService.stop(context)
                notice = "已下线，已停止上报位置"
            }
        }
    }

    // 防止刷新重入。
    private var refreshing = false

    /** [showLoading]=false 为后台轮询，不闪加载圈。 */
    fun refresh(showLoading: Boolean = true) {
        // A call made during a running refresh is dropped, not queued. A later push or poll
        // reloads the data.
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            try {
                if (showLoading) loading = true
                error = null
                // Only page 1, with up to 20 items, is requested.
                repo.myOrders("active", 1, 20).onSuccess { page ->
                    activeOrders = page.items
                    WorkState.update(page.items.map { it.orderNo })
                    maybeOffer()
                }.onFailure { error = it.friendlyMessage() }
                val now = System.currentTimeMillis()
                // For a silent refresh 60 s after the last profile fetch, the fetch is skipped; at
                // 120 s or more it runs. A failed fetch leaves lastProfileAt unchanged, so the
                // next silent refresh tries again.
                if (showLoading || now - lastProfileAt >= SLOW_REFRESH_MS) {
                    repo.refreshProfile().onSuccess {
                        technician = it
                        lastProfileAt = now
                    }
                }
                // 消息只为首页未读角标，同样节流。
                if (showLoading || now - lastMessagesAt >= SLOW_REFRESH_MS) runCatching {
                    // If readIds throws, the surrounding runCatching swallows it and
                    // unreadMessages keeps its old value.
                    val ids = ServiceLocator.messageReads.readIds()
                    repo.messages().onSuccess {
                        lastMessagesAt = now
                        // Duplicate ids count once. Unread means ids not found in the locally
                        // stored read set.
                        val unique = it.items.distinctBy(TechMessage::id)
                        unreadMessages = unique.count { m -> m.id !in ids }
                    }
                }
            } finally {
                // Runs even if the coroutine is cancelled, so a later refresh is not blocked
                // forever.
                loading = false; refreshing = false
            }
        }
    }

    /**
     * 在线、无弹窗时：有派单（工单「等待接单」）待接、未驳回、未弹过 → 取首条弹出派单卡片。
     */
    private fun maybeOffer() {
        // Only one offer is shown at a time, and none is shown while offline.
        if (!online || offer != null) return
        // When workNode is null, status "pending" or "assigned" counts as waiting. Example:
        // workNode null, status "assigned", rejectedAt null and not yet seen, so the order is
        // offered.
        val o = activeOrders.firstOrNull { order ->
            (order.workNode ?: if (order.status == "pending" || order.status == "assigned") "WAIT_ACCEPT" else null) == "WAIT_ACCEPT" &&
                order.rejectedAt == null && order.orderNo !in seenOffers
        } ?: return
        // The order is marked seen as soon as it is shown, so dismissing it does not bring it
        // back.
        seenOffers += o.orderNo
        offer = o
    }

    /** 留待稍后（继续待派）：弹出时已登记为已看，关闭后不反复弹。 */
    fun dismissOffer() { offer = null }

    /** 接单：成功后关闭弹窗并回调 [onDone]。 */
    fun acceptOffer(onDone: () -> Unit = {}) {
        val o = offer ?: return
        // 防重复提交。
        if (offerBusy) return
        viewModelScope.launch {
            offerBusy = true
            // 失败提示并保留弹窗。
            val reported = repo.reportEvent(o.orderNo, WorkEventRequest("accept", clientAt = TimeFmt.clientNowIso()))
            // On failure the offer stays open and the error text goes to notice.
            if (reported.isSuccess) {
                offer = null
                notice = "接单成功，请尽快赶往救援地"
                // refresh only launches its own coroutine, so onDone runs before the reload
                // finishes.
                refresh(showLoading = false)
                onDone()
            }
            reported.exceptionOrNull()?.let { notice = it.friendlyMessage() }
            offerBusy = false
        }
    }

    /** 拒单：说明必填，成功后关闭弹窗并回调 [onDone]。 */
    fun rejectOffer(reason: String, onDone: () -> Unit = {}) {
        val o = offer ?: return
        if (offerBusy) return
        // A blank or whitespace-only reason returns before any request is sent.
        if (reason.isBlank()) { notice = "请说明拒单原因，调度要据此改派"; return }
        viewModelScope.launch {
            offerBusy = true
            val reported = repo.reportEvent(o.orderNo, WorkEventRequest("reject", remark = reason, clientAt = TimeFmt.clientNowIso()))
            if (reported.isSuccess) {
                offer = null
                notice = "已拒单，订单已退回调度重新派单"
                refresh(showLoading = false)
                onDone()
            }
            reported.exceptionOrNull()?.let { notice = it.friendlyMessage() }
            offerBusy = false
        }
    }

    fun consumeNotice() { notice = null }

    // 新派单主要靠推送提示；这里 20s 留一层保底轮询。
    private var pollJob: Job? = null

    private fun startPolling() {
        if (pollJob != null) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll fires one interval after creation; the
                // init refresh covers startup.
                delay(AppConfig.ORDER_POLL_INTERVAL_MS)
                // 应用不在前台时挂起不拉；回到前台后再拉取。
                AppVisibility.awaitStarted()
                refresh(showLoading = false)
            }
        }
    }

    override fun onCleared() {
        // viewModelScope also cancels its coroutines when the view model is cleared.
        pollJob?.cancel(); super.onCleared()
    }

    /**
     * SLOW_REFRESH_MS is 120 000 ms, which is two minutes.
     */
    companion object {
        // 首页最多展示的订单数。
        const val MAX_HOME_ORDERS = 5
        /** 资料与消息的慢刷新间隔。 */
        const val SLOW_REFRESH_MS = 120_000L
    }
}
