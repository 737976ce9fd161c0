package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/** 事件相关字典集合 */
data class EventDicts(
    @SerializedName("reject_reasons") val rejectReasons: List<DictItem> = emptyList(),
    @SerializedName("report_types") val reportTypes: List<DictItem> = emptyList(),
    @SerializedName("rejectable_statuses") val rejectableStatuses: List<String> = emptyList(),
    @SerializedName("empty_run_types") val emptyRunTypes: List<DictItem> = emptyList(),
    @SerializedName("empty_run_reasons") val emptyRunReasons: List<DictItem> = emptyList(),
    @SerializedName("surcharge_items") val surchargeItems: List<DictItem> = emptyList(),
    @SerializedName("settlement_types") val settlementTypes: List<DictItem> = emptyList(),
    @SerializedName("mileage_required_fields") val mileageRequiredFields: List<MileageField> = emptyList(),
    @SerializedName("empty_runnable_statuses") val emptyRunnableStatuses: List<String> = emptyList(),
)
