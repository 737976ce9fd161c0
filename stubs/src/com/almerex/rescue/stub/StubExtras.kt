/*
 * Backend stand-in for tests — the technician's profile, stats and work events computed from the
 * orders, messages, heartbeats, place search / reverse lookup, and vehicles with their records
 * and reminders. Start it alone with main() in StubBackendKt (port argument, default 8080), or
 * in-process with StubBackend().start(); see StubBackend.kt. Callers hold the lock.
 */
package com.almerex.rescue.stub

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit

private fun JsonObject.ownedBy(user: String) = s("_tech") == user || s("_rejected_user") == user
private fun round1(v: Double) = Math.round(v * 10) / 10.0
private fun List<Double>.avgOrNull(): Double? = if (isEmpty()) null else round1(average())

internal fun StubState.login(body: JsonObject): String {
    val username = body.s("username")?.trim().orEmpty()
    val password = body.s("password").orEmpty()
    if (username.isEmpty() || password.isEmpty()) fail(400, "请输入用户名和密码")
    val tech = techs[username]
    if (tech == null || tech.s("password") != password) fail(400, "用户名或密码错误")
    return username
}

internal fun StubState.me(user: String): JsonObject {
    val mine = orders.values.filter { it.s("_tech") == user }
    return techs.getValue(user).public("password").apply {
        put("total_orders", mine.size)
        put("completed_orders", mine.count { it.s("status") == "completed" })
    }
}

internal fun StubState.stats(user: String, period: String): JsonObject {
    val since = when (period) {
        "day" -> today().atStartOfDay(CN).toOffsetDateTime()
        "week" -> nowTime().minusDays(7)
        "month" -> nowTime().minusDays(30)
        else -> fail(400, "统计周期只支持 day / week / month")
    }
    val list = orders.values.filter { o -> o.ownedBy(user) && parseTs(o.s("created_at"))?.isBefore(since) == false }
    fun gaps(from: String, to: String) = list.mapNotNull { minutesBetween(it.s(from), it.s(to)) }
    val contact = gaps("accepted_at", "contact_at")
    val eta = gaps("eta_at", "arrived_at")
    val within1 = contact.count { it <= 1.0 }
    val onTime = eta.count { it <= 0.0 }
    return obj(
        "period" to period, "orders_total" to list.size,
        "platform_orders" to list.count { it.s("platform_id") != null }, "manual_orders" to list.count { it.s("platform_id") == null },
        "completed" to list.count { it.s("status") == "completed" }, "cancelled" to list.count { it.s("status") == "cancelled" },
        "accept_minutes_avg" to gaps("created_at", "accepted_at").avgOrNull(),
        "contact_minutes_avg" to contact.avgOrNull(),
        "arrive_minutes_avg" to gaps("accepted_at", "arrived_at").avgOrNull(),
        "finish_minutes_avg" to gaps("arrived_at", "completed_at").avgOrNull(),
        "contact_within_1min" to within1, "contact_sample" to contact.size,
        "contact_within_1min_rate" to if (contact.isEmpty()) null else round1(within1 * 100.0 / contact.size) / 100,
        "eta_deviation_avg" to eta.map { kotlin.math.abs(it) }.avgOrNull(), "eta_sample" to eta.size,
        "on_time" to onTime, "on_time_rate" to if (eta.isEmpty()) null else round1(onTime * 100.0 / eta.size) / 100,
    )
}

internal fun StubState.workEvents(user: String, limit: Int): JsonObject {
    val all = orders.values.flatMap { it.arr("events").objs() }.filter { it.s("_user") == user }
        .sortedWith(compareByDescending<JsonObject> { parseTs(it.s("created_at")) }.thenByDescending { it.i("id") })
    return obj("items" to all.take(limit.coerceIn(1, 200)).map { it.public() }, "total" to all.size, "page" to 1, "page_size" to limit)
}

/** Messages of the last 7 days, newest first. */
internal fun StubState.messagesOf(user: String, limit: Int): JsonObject {
    val since = nowTime().minusDays(7)
    val list = messages.withIndex().filter { (_, m) -> m.s("_tech") == user && parseTs(m.s("created_at"))?.isBefore(since) == false }
        .sortedWith(compareByDescending<IndexedValue<JsonObject>> { parseTs(it.value.s("created_at")) }.thenByDescending { it.index })
        .map { it.value }
    return obj("items" to list.take(limit.coerceIn(1, 200)).map { it.public() }, "total" to list.size, "window_days" to 7)
}

internal fun StubState.heartbeat(user: String, body: JsonObject): JsonObject {
    val tech = techs.getValue(user)
    val status = body.s("status") ?: if (body.b("busy") == true) "busy" else "online"
    if (status !in setOf("online", "busy", "offline")) fail(400, "在线状态不正确：$status")
    val lat = body.d("lat"); val lng = body.d("lng")
    if ((lat == null) != (lng == null) || (lat != null && (lat !in -90.0..90.0 || lng!! !in -180.0..180.0))) fail(400, "坐标不合法")
    val now = ts()
    tech.put("status", status)
    if (lat != null) { tech.put("_lat", lat); tech.put("_lng", lng); tech.put("_last_position_at", now) }
    heartbeatCount++
    lastHeartbeat = body.deepCopy().apply { put("username", user); put("status", status); put("at", now) }
    return obj("online_status" to status, "last_position_at" to tech.s("_last_position_at"))
}

// ── places ──
internal fun StubState.searchPlaces(keywords: String?, city: String?, limit: Int): JsonObject {
    val kw = keywords?.trim().orEmpty()
    if (kw.isEmpty()) fail(400, "请输入要搜索的地点关键词")
    val tokens = kw.split(Regex("\\s+"))
    val cityKey = city?.trim()?.removeSuffix("市")?.takeIf { it.isNotEmpty() }
    val found = places.filter { p -> cityKey == null || p.s("city")?.contains(cityKey) == true }
        .map { p -> p to tokens.count { t -> listOf("name", "address", "district").any { p.s(it)?.contains(t, ignoreCase = true) == true } } }
        .filter { it.second == tokens.size }
        .sortedByDescending { (p, _) -> if (p.s("name")!!.contains(kw)) 1 else 0 }
        .take(limit.coerceIn(1, 50))
        .map { (p, hits) -> obj("name" to p.s("name"), "address" to p.s("address"), "district" to p.s("district"),
            "lat" to p.d("lat"), "lng" to p.d("lng"), "hits" to hits) }
    return obj("items" to found, "provider" to "stub", "degraded" to false)
}

internal fun StubState.reversePlace(lat: Double?, lng: Double?): JsonObject {
    if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) fail(400, "坐标不合法")
    val p = places.minByOrNull { distanceM(lat, lng, it.d("lat")!!, it.d("lng")!!) } ?: fail(404, "附近没有可识别的地点")
    val m = distanceM(lat, lng, p.d("lat")!!, p.d("lng")!!)
    val near = if (m < 200) "（${p.s("name")}）" else "（${p.s("name")}附近约 ${Math.round(m / 100) / 10.0} 公里）"
    return obj("address" to "${p.s("city")}${p.s("address")}$near", "provider" to "stub")
}

// ── vehicles ──
private fun StubState.vehicle(user: String, unitId: Long): JsonObject =
    vehicles.firstOrNull { it.s("_tech") == user && it.d("unit_id")?.toLong() == unitId } ?: fail(404, "车辆不存在：$unitId")

private fun StubState.typeName(code: String?): String? = recordTypes.objs().firstOrNull { it.s("code") == code }?.s("name")

private fun StubState.recordView(r: JsonObject): JsonObject = r.public().apply { put("record_type_name", typeName(r.s("record_type"))) }

private fun lastMileage(v: JsonObject): Int? = v.arr("records").objs().mapNotNull { it.i("mileage") }.maxOrNull()

/** Reminders from the latest record of each type: a due date within 30 days, or a due mileage within 500 km. */
private fun StubState.remindersOf(v: JsonObject): List<JsonObject> {
    val latest = v.arr("records").objs().groupBy { it.s("record_type") }
        .mapNotNull { (_, rs) -> rs.maxByOrNull { parseTs(it.s("occurred_at"))?.toEpochSecond() ?: 0 } }
    val mileage = lastMileage(v)
    return latest.flatMap { r ->
        val name = typeName(r.s("record_type")) ?: "记录"
        val out = mutableListOf<JsonObject>()
        r.s("next_due_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }?.let { due ->
            val days = ChronoUnit.DAYS.between(today(), due).toInt()
            if (days <= 30) out += obj("kind" to "${r.s("record_type")}_due", "unit_id" to v.d("unit_id")?.toLong(),
                "plate_number" to v.s("plate_number"), "record_id" to r.d("id")?.toLong(), "due_date" to due.toString(),
                "days_left" to days, "level" to when { days < 0 -> "danger"; days <= 7 -> "warning"; else -> "info" },
                "title" to if (days < 0) "${name}已逾期 ${-days} 天" else "${name}还有 $days 天到期",
                "detail" to "${v.s("plate_number")} · 到期日 $due")
        }
        val dueKm = r.i("next_due_mileage")
        if (dueKm != null && mileage != null && dueKm - mileage <= 500) out += obj("kind" to "mileage_due",
            "unit_id" to v.d("unit_id")?.toLong(), "plate_number" to v.s("plate_number"), "record_id" to r.d("id")?.toLong(),
            "level" to if (mileage >= dueKm) "danger" else "warning", "title" to "${name}里程将到",
            "detail" to "当前 $mileage km，计划 $dueKm km")
        out
    }
}

internal fun StubState.myVehicles(user: String): JsonObject {
    val list = vehicles.filter { it.s("_tech") == user }.map { v ->
        v.public("records").apply {
            put("last_mileage", lastMileage(v))
            put("last_record_at", v.arr("records").objs().mapNotNull { it.s("occurred_at") }.maxByOrNull { parseTs(it)!! })
            put("record_count", v.arr("records").size())
            put("due_count", remindersOf(v).size)
        }
    }
    return obj("vehicles" to list, "total" to list.size)
}

internal fun StubState.vehicleReminders(user: String): JsonObject {
    val items = vehicles.filter { it.s("_tech") == user }.flatMap { remindersOf(it) }.sortedBy { it.i("days_left") ?: 0 }
    return obj("items" to items, "total" to items.size)
}

internal fun StubState.vehicleRecords(user: String, unitId: Long, type: String?, limit: Int): JsonObject {
    val v = vehicle(user, unitId)
    val records = v.arr("records").objs().filter { type.isNullOrBlank() || it.s("record_type") == type }
        .sortedByDescending { parseTs(it.s("occurred_at")) }.take(limit.coerceIn(1, 200))
    return obj("unit_id" to unitId, "plate_number" to v.s("plate_number"), "records" to records.map { recordView(it) },
        "record_types" to recordTypes)
}

internal fun StubState.createVehicleRecord(user: String, unitId: Long, body: JsonObject): JsonObject {
    val v = vehicle(user, unitId)
    val code = body.s("record_type")?.trim().orEmpty()
    val type = recordTypes.objs().firstOrNull { it.s("code") == code } ?: fail(400, "记录类型不正确：$code")
    val mileage = body.i("mileage")
    val attachments = body.get("attachments")?.takeIf { it.isJsonArray }?.asJsonArray?.strings() ?: emptyList()
    if (type.b("need_mileage") == true && mileage == null) fail(400, "「${type.s("name")}」需填写当前里程")
    if (type.b("need_photo") == true && attachments.isEmpty()) fail(400, "「${type.s("name")}」需上传凭证照片")
    if (mileage != null && mileage < 0) fail(400, "里程不能为负数")
    if ((body.d("amount") ?: 0.0) < 0) fail(400, "金额不能为负数")
    body.s("next_due_date")?.let { if (runCatching { LocalDate.parse(it) }.isFailure) fail(400, "下次到期日期格式应为 yyyy-MM-dd") }
    val now = ts()
    val record = obj("id" to nextId().toLong(), "record_type" to code,
        "occurred_at" to (body.s("occurred_at")?.takeIf { it.isNotBlank() } ?: now),
        "amount" to body.d("amount"), "mileage" to mileage, "location" to body.s("location"), "detail" to body.o("detail"),
        "status" to "normal", "next_due_date" to body.s("next_due_date"), "next_due_mileage" to body.i("next_due_mileage"),
        "attachments" to attachments, "remark" to body.s("remark"), "audit_status" to "pending", "created_at" to now)
    v.arr("records").add(record)
    return recordView(record)
}

internal fun StubState.deleteVehicleRecord(user: String, unitId: Long, recordId: Long) {
    val records = vehicle(user, unitId).arr("records")
    val r = records.objs().firstOrNull { it.d("id")?.toLong() == recordId } ?: fail(404, "记录不存在或已删除")
    if (r.s("audit_status") == "approved") fail(409, "已审核通过的记录不能删除")
    records.remove(r)
}

internal fun StubState.uploadVehiclePhoto(file: Upload?): JsonObject {
    if (file == null || file.bytes.isEmpty()) fail(400, "缺少照片文件")
    if (file.bytes.size > 20 shl 20) fail(400, "照片过大，上限 20MB")
    val path = "/media/vehicle/${nextId()}.jpg"
    media[path] = Media(file.contentType ?: "image/jpeg", file.bytes)
    return obj("url" to path, "filename" to (file.filename ?: path.substringAfterLast('/')))
}
