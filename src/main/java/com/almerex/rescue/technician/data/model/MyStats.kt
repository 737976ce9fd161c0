/*
 * Carries a statistics record whose snake_case JSON keys map to camelCase properties through
 * Gson's SerializedName, while period, completed and cancelled keep their own names as keys.
 * Counts default to 0, but averages and rates are nullable with a null default, so a missing
 * average is not read as zero. Every parameter has a default, so Kotlin emits a no-arg constructor
 * and absent keys keep these defaults.
 */
package com.almerex.rescue.technician.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each rate arrives beside its count and sample, such as contactWithin1Min with contactSample;
 * nothing here derives one from the other.
 */
data class MyStats(
    val period: String = "day",
    // 单量
    @SerializedName("orders_total")       val ordersTotal: Int = 0,
    @SerializedName("platform_orders")    val platformOrders: Int = 0,
    @SerializedName("manual_orders")      val manualOrders: Int = 0,
    val completed: Int = 0,
    val cancelled: Int = 0,
    // 时长（分钟）
    @SerializedName("accept_minutes_avg")  val acceptMinutesAvg: Double? = null,
    @SerializedName("contact_minutes_avg") val contactMinutesAvg: Double? = null,
    @SerializedName("arrive_minutes_avg")  val arriveMinutesAvg: Double? = null,
    @SerializedName("finish_minutes_avg")  val finishMinutesAvg: Double? = null,
    // 质量
    @SerializedName("contact_within_1min")      val contactWithin1Min: Int = 0,
    @SerializedName("contact_sample")           val contactSample: Int = 0,
    @SerializedName("contact_within_1min_rate") val contactWithin1MinRate: Double? = null,
    @SerializedName("eta_deviation_avg")        val etaDeviationAvg: Double? = null,
    @SerializedName("eta_sample")               val etaSample: Int = 0,
    @SerializedName("on_time")                  val onTime: Int = 0,
    @SerializedName("on_time_rate")             val onTimeRate: Double? = null
)
