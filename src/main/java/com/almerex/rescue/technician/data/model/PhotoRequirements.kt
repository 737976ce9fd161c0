/*
 * Holds an order's photo checklist as Gson reads it from JSON. @SerializedName maps the snake_case
 * keys onto camelCase properties. It nests per-step details, missing-photo entries and already
 * uploaded photos.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Keys absent from
 * the JSON keep these defaults: false, zero, null or an empty list. photos alone defaults to null
 * rather than an empty list.
 */
data class PhotoRequirements(
    val supported: Boolean = false,
    val source: String? = null,
    @SerializedName("enforce_local") val enforceLocal: Boolean = false,
    @SerializedName("platform_name") val platformName: String? = null,
    val items: List<PhotoRequirementItem> = emptyList(),
    val steps: List<PhotoRequirementStep> = emptyList(),
    @SerializedName("uploaded_keys") val uploadedKeys: List<String> = emptyList(),
    @SerializedName("required_total") val requiredTotal: Int = 0,
    @SerializedName("required_done") val requiredDone: Int = 0,
    @SerializedName("missing_required") val missingRequired: List<MissingPhoto> = emptyList(),
    @SerializedName("next_required_key") val nextRequiredKey: String? = null,
    @SerializedName("steps_detail") val stepsDetail: List<PhotoStepDetail> = emptyList(),
    @SerializedName("stage_step") val stageStep: Int? = null,
    @SerializedName("stage_hint") val stageHint: String? = null,
    val hint: String? = null,
    @SerializedName("order_no") val orderNo: String? = null,
    val photos: List<OrderPhoto>? = null
)
