/*
 * Compose state for the user's vehicles, their reminders and the maintenance records of one
 * selected vehicle, filled by repository calls run in viewModelScope. refresh loads the vehicle
 * and reminder lists, and select loads records and record types for the chosen vehicle.
 * createRecord and deleteRecord act on that selection and then call select again, so the record
 * list is reloaded after each change. Both refresh and select set and clear the shared loading
 * flag.
 */
package com.almerex.rescue.technician.ui.vehicles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.model.MyVehicle
import com.almerex.rescue.technician.data.model.VehicleRecord
import com.almerex.rescue.technician.data.model.VehicleRecordRequest
import com.almerex.rescue.technician.data.model.VehicleRecordType
import com.almerex.rescue.technician.data.model.VehicleReminder

import java.io.File

import kotlinx.coroutines.launch

/**
 * 我的车辆 + 维保记录。
 */
class VehiclesViewModel : ViewModel() {
    private val repo = ServiceLocator.repository

    var vehicles by mutableStateOf<List<MyVehicle>>(emptyList()); private set
    var reminders by mutableStateOf<List<VehicleReminder>>(emptyList()); private set
    var recordTypes by mutableStateOf<List<VehicleRecordType>>(emptyList()); private set
    var records by mutableStateOf<List<VehicleRecord>>(emptyList()); private set
    /**
     * Changed only by select; createRecord and deleteRecord return without doing anything while it
     * is null.
     */
    var selected by mutableStateOf<MyVehicle?>(null); private set
    var loading by mutableStateOf(false); private set
    var submitting by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /** Counts records requests; only the newest one's answer is shown. */
    private var recordsRequest = 0

    /**
     * Both calls run one after the other in a single coroutine. A failed vehicle load sets error,
     * while a failed reminder load is ignored and leaves the old reminders in place.
     */
    fun refresh() {
        viewModelScope.launch {
            loading = true
            repo.myVehicles().onSuccess { vehicles = it.vehicles }
                .onFailure { error = it.message ?: "车辆列表加载失败" }
            repo.vehicleReminders().onSuccess { reminders = it.items }
            loading = false
        }
    }

    /** 选车 → 拉该车维保记录 + 当前可用记录类型。 */
    fun select(v: MyVehicle?) {
        // Records are emptied first so the previous vehicle's list never shows under the new
        // selection. Null just deselects.
        selected = v; records = emptyList()
        if (v == null) return
        // For example, selecting A takes request 1 and then B takes 2. When A's answer arrives, 1
        // != 2, so it is dropped.
        val request = ++recordsRequest
        viewModelScope.launch {
            loading = true
            repo.vehicleRecords(v.unitId)
                // A vehicle chosen since then owns the list and the loading flag.
                .also { if (request != recordsRequest) return@launch }
                .onSuccess { records = it.records; recordTypes = it.recordTypes }
                .onFailure { error = it.message ?: "记录加载失败" }
            loading = false
        }
    }

    /**
     * 创建维保记录。可选凭证图 photo（先上传，结果附到 attachments），可 null。
     */
    fun createRecord(
        type: String, mileage: Int?, amount: Double?,
        nextDueDate: String?, remark: String?, photo: File?,
        detail: Map<String, Any> = emptyMap(), onDone: () -> Unit,
    ) {
        // With no vehicle selected, onDone is never called.
        val v = selected ?: return
        viewModelScope.launch {
            submitting = true
            try {
                val attachments = mutableListOf<String>()
                // A successful upload that returns null simply adds no attachment.
                photo?.let { f ->
                    repo.uploadVehiclePhoto(f)
                        .onSuccess { it?.let(attachments::add) }
                        .onFailure {
                            error = "凭证上传失败：" + (it.message ?: "网络异常")
                            // This skips creating the record, while finally still clears
                            // submitting.
                            return@launch
                        }
                }
                val req = VehicleRecordRequest(
                    recordType = type, mileage = mileage,
                    amount = amount, detail = detail, nextDueDate = nextDueDate,
                    attachments = attachments, remark = remark,
                )
                // On success onDone runs first, then select reloads the records and refresh
                // reloads the vehicles and reminders.
                repo.createVehicleRecord(v.unitId, req)
                    .onSuccess { onDone(); select(v); refresh() }
                    .onFailure { error = it.message ?: "提交失败" }
            } finally {
                submitting = false
            }
        }
    }

    fun deleteRecord(r: VehicleRecord) {
        val v = selected ?: return
        // This call does not set loading or submitting.
        viewModelScope.launch {
            repo.deleteVehicleRecord(v.unitId, r.id)
                .onSuccess { select(v) }
                .onFailure { error = it.message ?: "删除失败" }
        }
    }

    /**
     * error is never reset on success, so the UI clears it after showing it.
     */
    fun clearError() { error = null }
}
