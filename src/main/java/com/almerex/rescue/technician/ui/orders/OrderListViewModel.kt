/*
 * Keeps the technician's order list for one of two tabs and refreshes it from three sources: the
 * initial load, a polling loop and every OrderPushClient event. All three go through load. load
 * drops calls while a fetch is running and discards replies for a tab that is no longer selected.
 * Active-tab results also update WorkState with their order numbers. The polling loop waits on
 * AppVisibility before each load and is cancelled in onCleared.
 */
package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.core.AppVisibility
import com.almerex.rescue.technician.core.WorkState
import com.almerex.rescue.technician.data.api.friendlyMessage
import com.almerex.rescue.technician.data.model.RescueOrder
import com.almerex.rescue.technician.data.push.OrderPushClient
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 订单列表 ViewModel。
 * 两个 tab：
 *  - 进行中（active）；
 *  - 历史记录（history）。
 * 起步即拉一次；收到推送事件或每 20 秒轮询时静默拉新。
 */
class OrderListViewModel(private val repo: TechnicianRepository) : ViewModel() {

    /**
     * Changed only by selectTab. load reads it when starting and again when the reply arrives.
     */
    var tab by mutableStateOf(0)         // 0=进行中, 1=历史记录
        private set
    /**
     * Emptied on a tab switch, so the old tab's rows are not shown under the new one.
     */
    var items by mutableStateOf<List<RescueOrder>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /** 20 秒轮询 job。 */
    private var pollJob: Job? = null

    /** 丢弃重入：上一轮还没回包时新的拉取直接丢弃。 */
    private var refreshing = false

    init {
        load()
        startPolling()
        // 订阅订单推送事件：来了就静默拉一次刷新。
        viewModelScope.launch { OrderPushClient.flow.collect { load(showLoading = false) } }
    }

    /** 列出订单；[showLoading]=false 时静默拉新，不显示 loading。 */
    fun load(showLoading: Boolean = true) {
        // A fetch already running makes this call return early; the finally block below then
        // catches up on any tab change.
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            // Snapshot of the tab this fetch is for; the reply is kept only if the same tab is
            // still selected.
            val forTab = tab
            try {
            if (showLoading) loading = true
            error = null
            val status = if (forTab == 0) "active" else "history"
            // Requests only the first page, with up to 50 orders.
            repo.myOrders(status, 1, 50).onSuccess { page ->
                // An answer for a tab left meanwhile is dropped; finally loads the current one.
                if (tab != forTab) return@onSuccess
                items = page.items
                // 进行中 tab 的订单号同步给全局 [WorkState]。
                if (tab == 0) WorkState.update(page.items.map { it.orderNo })
            }.onFailure { if (tab == forTab) error = it.friendlyMessage() }
            } finally {
                loading = false; refreshing = false
                // A tab switch made while this ran was dropped above: load that tab now.
                if (tab != forTab) load()
            }
        }
    }

    /**
     * If a fetch is running, the load here is dropped; that fetch's finally block then loads the
     * newly selected tab.
     */
    fun selectTab(index: Int) {
        if (index == tab) return
        tab = index
        items = emptyList()
        load()
    }

    /**
     * 20 秒后台静默轮询；挂靠 [AppVisibility]：退后台时挂起，回前台后继续。
     */
    private fun startPolling() {
        if (pollJob != null) return
        // The delay comes first, so the first poll follows the initial load in init by one full
        // interval.
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(AppConfig.ORDER_POLL_INTERVAL_MS)
                AppVisibility.awaitStarted()
                load(showLoading = false)
            }
        }
    }

    override fun onCleared() { pollJob?.cancel(); super.onCleared() }
}
