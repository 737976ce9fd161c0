/*
 * Backend stand-in for tests — in-memory state seeded from stubs/data/seed.json, and the order
 * rules: work events along the flow, photo requirements filled by uploads, signatures, mileage,
 * fees, settlement, ETA, contact log, destination, electronic work order, empty run.
 * Start it alone with main() in StubBackendKt (port argument, default 8080), or in-process with
 * StubBackend().start(); see StubBackend.kt. Callers hold the lock (synchronized(state)).
 */
package com.almerex.rescue.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class Media(val contentType: String, val bytes: ByteArray)

/** One uploaded file part. */
internal class Upload(val filename: String?, val contentType: String?, val bytes: ByteArray)

private val ONSITE_NODES = listOf("WAIT_ACCEPT", "ACCEPT", "DEPART", "ARRIVE", "CHECK_FINISH", "WORK_FINISH", "FINISH")
private val TOW_NODES = listOf("WAIT_ACCEPT", "ACCEPT", "DEPART", "ARRIVE", "CHECK_FINISH", "WORK_FINISH", "TRANSFER", "ARRIVE_TARGET", "FINISH")

/** Flow event → (node it starts from, node it moves to); complete depends on the branch. */
private val FLOW = mapOf(
    "accept" to ("WAIT_ACCEPT" to "ACCEPT"), "depart" to ("ACCEPT" to "DEPART"), "arrive" to ("DEPART" to "ARRIVE"),
    "check_finish" to ("ARRIVE" to "CHECK_FINISH"), "work" to ("CHECK_FINISH" to "WORK_FINISH"),
    "transfer" to ("WORK_FINISH" to "TRANSFER"), "arrive_target" to ("TRANSFER" to "ARRIVE_TARGET"),
)

private val SIGN_NAMES = mapOf("owner_sign" to "车主签名", "receiver_sign" to "接车人签名", "driver_sign" to "技师签名")

/** Photo steps in the order the stages reach them: arrive (1), working (3), target / to-audit (2). */
private val STEP_ORDER = listOf(1, 3, 2)

private val LABELS = mapOf(
    "accept" to "接单", "depart" to "出发", "arrive" to "到达现场", "check_finish" to "提交勘验资料",
    "transfer" to "开始拖运", "arrive_target" to "到达目的地", "complete" to "完工提交", "reject" to "拒单",
    "report" to "异常报备", "cancel" to "取消", "empty_run" to "放空", "mileage" to "填报里程", "surcharge" to "附加费",
    "settle" to "收款", "sign" to "签名", "ele_order" to "生成电子工单", "contact" to "沟通记录", "dispatch" to "新派单",
    "destination" to "目的地变更", "eta" to "预计到达", "photo" to "上传照片", "photo_delete" to "删除照片",
    "audio" to "上传录音", "video" to "上传视频",
)

internal fun statusOf(node: String): String = when (node) {
    "WAIT_ACCEPT" -> "assigned"; "ACCEPT" -> "accepted"; "DEPART" -> "en_route"; "ARRIVE" -> "arrived"
    "FINISH" -> "completed"; "CANCEL" -> "cancelled"; else -> "rescuing"
}

private fun executionOf(node: String): String = when (node) {
    "WAIT_ACCEPT" -> "assigned"; "ACCEPT" -> "accepted"; "DEPART" -> "departed"; "ARRIVE" -> "arrived"
    "FINISH" -> "finished"; "CANCEL" -> "cancelled"; else -> "working"
}

internal fun nodeName(node: String, tow: Boolean): String = when (node) {
    "WAIT_ACCEPT" -> "待接单"; "ACCEPT" -> "已接单"; "DEPART" -> "已出发"; "ARRIVE" -> "已到达"
    "CHECK_FINISH" -> "验车完成"; "WORK_FINISH" -> if (tow) "装车完成" else "作业完成"; "TRANSFER" -> "拖运中"
    "ARRIVE_TARGET" -> "到达目的地"; "FINISH" -> "已完工"; "CANCEL" -> "已取消"; else -> node
}

internal fun labelOf(ev: String, tow: Boolean = false): String =
    if (ev == "work") (if (tow) "装车完成" else "作业完成") else LABELS[ev] ?: ev

internal val JsonObject.node: String get() = s("work_node") ?: "WAIT_ACCEPT"
internal val JsonObject.tow: Boolean get() = s("work_branch") == "tow"
private val JsonObject.status: String get() = s("status") ?: statusOf(node)

internal class StubState(seed: JsonObject, private val baseUrl: () -> String, private val push: (String, JsonObject) -> Unit) {
    val techs: Map<String, JsonObject> = seed.arr("technicians").objs().associateBy { it.s("username")!! }
    val dicts: JsonObject = seed.o("dicts") ?: JsonObject()
    val update: JsonObject = seed.o("update") ?: JsonObject()
    private val templates = seed.o("photo_templates") ?: JsonObject()
    private val mileageNames = seed.o("mileage_names") ?: JsonObject()
    private val mileageRequired = seed.o("mileage_required") ?: JsonObject()
    private val warnM = seed.d("arrive_distance_warn_m") ?: 500.0
    val places: List<JsonObject> = seed.arr("places").objs()
    val vehicles: List<JsonObject> = seed.arr("vehicles").objs()
    val recordTypes: JsonArray = seed.arr("vehicle_record_types")
    val orders = LinkedHashMap<String, JsonObject>()
    val messages: MutableList<JsonObject> = seed.arr("messages").objs().toMutableList()
    val media = HashMap<String, Media>()
    val uploadCounts = HashMap<String, MutableMap<String, Int>>()
    var lastHeartbeat: JsonObject? = null
    var heartbeatCount = 0
    private var seq = 10_000
    private var dispatchSeq = 3000

    fun nextId(): Int = ++seq

    init {
        seed.arr("orders").objs().forEach(::loadOrder)
        vehicles.flatMap { it.arr("records").objs() }.flatMap { it.arr("attachments").strings() }
            .forEach { media[it] = Media("image/png", PLACEHOLDER_PNG) }
    }

    fun techName(user: String?): String = user?.let { techs[it]?.s("name") } ?: "技师"

    /** Seeded orders list photo keys and timestamps; photos, events and the contact log are built from them. */
    private fun loadOrder(o: JsonObject) {
        val user = o.s("_tech")
        o.put("status", statusOf(o.node))
        val at = o.s("arrived_at") ?: o.s("created_at") ?: ts()
        val keys = o.arr("photos").strings()
        o.add("photos", toJson(keys.map { k ->
            newPhoto(k, nameOfKey(o, k), if (k in SIGN_NAMES) "sign" else k, user, null, null, at, Upload("$k.png", "image/png", PLACEHOLDER_PNG), "camera")
        }))
        val stamps = listOf("accepted_at" to "accept", "contact_at" to "contact", "departed_at" to "depart", "arrived_at" to "arrive",
            "work_started_at" to "check_finish", "settled_at" to "settle", "completed_at" to "complete", "empty_run_at" to "empty_run")
        o.add("events", toJson(stamps.mapNotNull { (f, ev) -> o.s(f)?.let { it to ev } }.sortedBy { parseTs(it.first) }
            .map { (t, ev) -> eventObj(o, user, ev, null, t, if (ev == "contact") o.s("contact_note") else null) }))
        o.s("contact_note")?.let { note ->
            o.add("contact_log", toJson(listOf(obj("fault" to note, "location" to o.s("location_address"),
                "eta" to (o.i("eta_minutes")?.let { "约${it}分钟" } ?: ""), "at" to o.s("contact_at")))))
        }
        orders[o.s("order_no")!!] = o
    }

    // ── access ──
    private fun mine(user: String, no: String): JsonObject =
        orders[no]?.takeIf { it.s("_tech") == user } ?: fail(404, "订单不存在或已改派：$no")

    private fun visible(user: String, no: String): JsonObject =
        orders[no]?.takeIf { it.s("_tech") == user || it.s("_rejected_user") == user } ?: fail(404, "订单不存在：$no")

    private fun ensureOpen(o: JsonObject) {
        if (o.status == "completed" || o.status == "cancelled") fail(409, "订单已结束，不能再操作")
    }

    private fun ensureNotCancelled(o: JsonObject) {
        if (o.status == "cancelled") fail(409, "订单已取消，不能再操作")
        if (o.node == "WAIT_ACCEPT") fail(409, "请先接单")
    }

    private fun dictName(dict: String, code: String?): String? =
        code?.let { c -> dicts.arr(dict).objs().firstOrNull { it.s("code") == c }?.s("name") }

    private fun setNode(o: JsonObject, node: String) {
        o.put("work_node", node); o.put("status", statusOf(node))
    }

    // ── rendering ──
    fun render(o: JsonObject, full: Boolean): JsonObject {
        val r = o.public("events", "photos", "audios", "videos", "contact_log", "alerts")
        val tow = o.tow
        r.put("work_branch", if (tow) "tow" else "onsite")
        r.put("work_node_name", nodeName(o.node, tow))
        r.put("execution_status", executionOf(o.node))
        r.put("work_progress", progress(o))
        r.put("photo_count", o.arr("photos").size())
        r.put("audio_count", o.arr("audios").size())
        r.put("missing_mileage", missingMileage(o))
        r.put("surcharge_items", o.arr("surcharge_items"))
        r.put("surcharge_amount", o.arr("surcharge_items").objs().sumOf { it.d("amount") ?: 0.0 })
        r.put("settlement_type_name", dictName("settlement_types", o.s("settlement_type")))
        r.put("contact_done", !o.s("contact_note").isNullOrBlank())
        r.put("arrive_distance_warn_m", warnM)
        r.put("alerts", alerts(o))
        if (full) {
            r.put("events", o.arr("events").objs().map { it.public() })
            r.put("photos", o.arr("photos")); r.put("audios", o.arr("audios")); r.put("videos", o.arr("videos"))
            r.put("contact_log", o.arr("contact_log"))
        }
        return r
    }

    private fun progress(o: JsonObject): JsonObject {
        val nodes = if (o.tow) TOW_NODES else ONSITE_NODES
        val idx = nodes.indexOf(o.node)
        val finished = o.node == "FINISH"
        return obj("node" to o.node, "node_name" to nodeName(o.node, o.tow), "index" to idx, "total" to nodes.size,
            "cancelled" to (o.node == "CANCEL"),
            "nodes" to nodes.mapIndexed { i, n ->
                obj("node" to n, "name" to nodeName(n, o.tow), "done" to (i < idx || finished), "current" to (i == idx))
            })
    }

    private fun alerts(o: JsonObject): List<JsonObject> {
        val list = o.arr("alerts").objs().toMutableList()
        val eta = parseTs(o.s("eta_at"))
        if (eta != null && o.s("arrived_at") == null && o.status != "cancelled" && eta.isBefore(nowTime()))
            list += obj("kind" to "eta_overdue", "level" to "warning", "text" to "已超过预计到达时间 ${ts(eta).substring(11, 16)}，请及时联系车主")
        val dist = o.d("arrive_distance_m")
        if (dist != null && dist > warnM)
            list += obj("kind" to "arrive_far", "level" to "warning", "text" to "到达位置距救援点约 ${dist.toInt()} 米，请确认位置")
        return list
    }

    private fun missingMileage(o: JsonObject): List<JsonObject> =
        if (o.status == "cancelled") emptyList()
        else (mileageRequired.get(if (o.tow) "tow" else "onsite")?.asJsonArray?.strings() ?: emptyList())
            .filter { o.d(it) == null }.map { obj("field" to it, "name" to (mileageNames.s(it) ?: it)) }

    // ── photo requirements ──
    private fun template(o: JsonObject): List<JsonObject> =
        templates.get(if (o.tow) "tow" else "onsite")?.asJsonArray?.objs() ?: emptyList()

    private fun nameOfKey(o: JsonObject, key: String): String =
        SIGN_NAMES[key] ?: template(o).firstOrNull { it.s("key") == key }?.s("name") ?: key

    private fun photoKeys(o: JsonObject): Set<String> = o.arr("photos").objs().mapNotNull { it.s("photo_key") }.toSet()

    /** The photo step of the order's current stage (null when the stage takes no photos). */
    private fun stageStep(o: JsonObject): Int? = when (o.node) {
        "ARRIVE" -> 1
        "CHECK_FINISH", "TRANSFER" -> 3
        "WORK_FINISH" -> if (o.tow) 3 else 2
        "ARRIVE_TARGET" -> 2
        else -> null
    }

    private fun missingRequired(o: JsonObject): List<JsonObject> {
        val have = photoKeys(o)
        return template(o).filter { it.b("is_required") == true && it.s("key") !in have }
            .sortedWith(compareBy({ STEP_ORDER.indexOf(it.i("step") ?: 1) }, { it.i("serial") ?: 0 }))
    }

    private fun requirePhotos(o: JsonObject, steps: Set<Int>, what: String) {
        val miss = missingRequired(o).filter { (it.i("step") ?: 1) in steps }
        if (miss.isNotEmpty()) fail(409, "$what：${miss.joinToString("、") { it.s("name")!! }}")
    }

    fun requirements(user: String, no: String): JsonObject {
        val o = visible(user, no)
        val have = photoKeys(o)
        val items = template(o).map { t ->
            t.deepCopy().apply {
                val req = b("is_required") == true
                put("is_required", req); put("uploaded", t.s("key") in have); put("enforced", req)
            }
        }
        fun missing(list: List<JsonObject>) = list.map { obj("key" to it.s("key"), "name" to it.s("name"), "step" to it.i("step")) }
        val miss = missingRequired(o)
        val step = stageStep(o)
        val steps = STEP_ORDER.filter { s -> items.any { it.i("step") == s } }
        val required = items.filter { it.b("is_required") == true }
        val next = miss.firstOrNull { it.i("step") == step } ?: miss.firstOrNull()
        return obj(
            "supported" to true, "source" to "default", "enforce_local" to true, "platform_name" to o.s("platform_name"),
            "items" to items,
            "steps" to steps.map { s -> obj("step" to s, "items" to items.filter { it.i("step") == s }) },
            "uploaded_keys" to have.toList(),
            "required_total" to required.size, "required_done" to required.count { it.b("uploaded") == true },
            "missing_required" to missing(miss), "next_required_key" to next?.s("key"),
            "steps_detail" to steps.map { s ->
                val inStep = required.filter { it.i("step") == s }
                obj("step" to s, "required_total" to inStep.size, "required_done" to inStep.count { it.b("uploaded") == true },
                    "missing" to missing(miss.filter { it.i("step") == s }))
            },
            "stage_step" to step,
            "stage_hint" to step?.let { s -> "请拍摄：" + items.filter { it.i("step") == s }.joinToString("、") { it.s("name")!! } },
            "hint" to if (miss.isEmpty()) "必传照片已齐" else "还差 ${miss.size} 张必传照片",
            "order_no" to no, "photos" to o.arr("photos"),
        )
    }

    // ── events ──
    private fun eventObj(o: JsonObject, user: String?, ev: String, body: JsonObject?, at: String, remark: String? = null) = obj(
        "id" to nextId(), "order_no" to o.s("order_no"), "event" to ev, "event_label" to labelOf(ev, o.tow),
        "technician_name" to techName(user), "lat" to body?.d("lat"), "lng" to body?.d("lng"), "address" to body?.s("address"),
        "remark" to (remark ?: body?.s("remark")), "photos" to body?.get("photos")?.takeIf { it.isJsonArray },
        "source" to "app", "created_at" to at, "_user" to user,
    )

    private fun addEvent(o: JsonObject, user: String, ev: String, body: JsonObject?, remark: String? = null): JsonObject =
        eventObj(o, user, ev, body, ts(), remark).also { o.arr("events").add(it) }

    /** Pushes order.status_changed to the technician's sockets; [message] also adds a work message. */
    private fun changed(o: JsonObject, user: String, ev: String, message: Boolean) {
        val no = o.s("order_no")!!
        val label = labelOf(ev, o.tow)
        o.put("_updated", ts())
        if (message) messages += obj(
            "id" to "m${nextId()}", "_tech" to user, "kind" to if (ev == "dispatch") "dispatch" else "order",
            "level" to if (ev in setOf("dispatch", "report", "reject", "cancel", "empty_run", "destination")) "warning" else "info",
            "title" to label, "text" to "单号 $no · ${nodeName(o.node, o.tow)}", "order_no" to no, "created_at" to ts(),
        )
        push(user, obj("type" to "order.status_changed", "data" to obj(
            "order_no" to no, "event" to ev, "event_label" to label, "status" to o.status,
            "work_node" to o.node, "work_node_name" to nodeName(o.node, o.tow))))
    }

    private fun eventResult(o: JsonObject, ev: String, event: JsonObject, outbound: Boolean = false) = obj(
        "event" to ev, "event_label" to labelOf(ev, o.tow), "order_no" to o.s("order_no"), "status" to o.status,
        "execution_status" to executionOf(o.node), "work_node" to o.node, "work_node_name" to nodeName(o.node, o.tow),
        "arrive_distance_m" to if (ev == "arrive") o.d("arrive_distance_m") else null,
        "occurred_at" to event.s("created_at"),
        "outbound" to if (outbound) mapOf("writeback_event_id" to event.i("id")) else null,
    )

    /** Whether the platform takes this event back (writeback.status_writable and the event listed). */
    private fun writesBack(o: JsonObject, ev: String): Boolean {
        val wb = o.o("writeback") ?: return false
        return wb.b("status_writable") == true && (wb.get("writable_statuses")?.asJsonArray?.strings()?.contains(ev) ?: true)
    }

    fun reportEvent(user: String, no: String, body: JsonObject): JsonObject {
        val ev = body.s("event")?.trim().orEmpty()
        if (ev.isEmpty()) fail(400, "缺少事件类型")
        val o = mine(user, no)
        return when (ev) {
            "reject" -> reject(user, o, body)
            "report", "cancel" -> reportOrCancel(user, o, ev, body)
            "empty_run" -> emptyRun(user, no, body)
            "complete", in FLOW.keys -> advance(user, o, ev, body)
            else -> fail(400, "不支持的事件：$ev")
        }
    }

    private fun advance(user: String, o: JsonObject, ev: String, body: JsonObject): JsonObject {
        ensureOpen(o)
        val tow = o.tow
        if (!tow && (ev == "transfer" || ev == "arrive_target")) fail(409, "现场作业单没有拖运环节")
        val (from, to) = if (ev == "complete") (if (tow) "ARRIVE_TARGET" else "WORK_FINISH") to "FINISH" else FLOW.getValue(ev)
        if (o.node != from)
            fail(409, "当前节点「${nodeName(o.node, tow)}」不能上报「${labelOf(ev, tow)}」，需在「${nodeName(from, tow)}」之后")
        val now = ts()
        when (ev) {
            "accept" -> o.put("accepted_at", now)
            "depart" -> {
                if (o.b("contact_required") == true && o.s("contact_note").isNullOrBlank())
                    fail(409, "请先联系车主并填写沟通记录（故障现象、车辆位置、预计到达时间），再出发")
                o.put("departed_at", now)
            }
            "arrive" -> {
                if (body.b("plate_confirmed") == false) fail(409, "车牌与派单不一致，请核对车牌后再确认到达")
                val min = o.o("flow")?.i("min_arrive_after_depart_minutes") ?: 0
                val since = minutesBetween(o.s("departed_at"), now) ?: Double.MAX_VALUE
                if (min > 0 && since < min) fail(409, "出发不足 $min 分钟，暂不能确认到达，请到达现场后再操作")
                val lat = body.d("lat"); val lng = body.d("lng")
                val plat = o.d("location_lat"); val plng = o.d("location_lng")
                o.put("arrive_distance_m", if (lat != null && lng != null && plat != null && plng != null)
                    Math.round(distanceM(lat, lng, plat, plng) * 10) / 10.0 else null)
                o.put("arrived_at", now)
                if (body.b("plate_confirmed") == true) o.put("plate_confirmed_at", now)
            }
            "check_finish" -> { requirePhotos(o, setOf(1), "验车照片还没拍齐"); o.put("work_started_at", now) }
            "work" -> requirePhotos(o, setOf(3), if (tow) "装车照片还没拍齐" else "施工照片还没拍齐")
            "complete" -> {
                requirePhotos(o, setOf(1, 2, 3), "还有必传照片没拍")
                missingMileage(o).takeIf { it.isNotEmpty() }?.let { m -> fail(409, "完工前请先填报里程：${m.joinToString("、") { it.s("name")!! }}") }
                val signs = if (tow) listOf("receiver_sign", "driver_sign") else listOf("owner_sign", "driver_sign")
                signs.filter { it !in photoKeys(o) }.takeIf { it.isNotEmpty() }
                    ?.let { m -> fail(409, "请先完成${m.joinToString("、") { SIGN_NAMES.getValue(it) }}，再提交审核") }
                o.put("completed_at", now)
            }
        }
        setNode(o, to)
        val e = addEvent(o, user, ev, body)
        changed(o, user, ev, message = true)
        return eventResult(o, ev, e, writesBack(o, ev))
    }

    private fun reject(user: String, o: JsonObject, body: JsonObject): JsonObject {
        val allowed = dicts.arr("rejectable_statuses").strings()
        if (o.status !in allowed) fail(409, "当前状态不能拒单，如需退单请联系调度")
        val remark = body.s("remark")?.trim()?.takeIf { it.isNotEmpty() }
        val reasonName = dictName("reject_reasons", body.s("reason_code"))
        if (remark == null && reasonName == null) fail(400, "请说明拒单原因，调度要据此改派")
        val reason = if (remark != null && (reasonName == null || reasonName in remark)) remark else listOfNotNull(reasonName, remark).joinToString("：")
        o.put("rejected_at", ts()); o.put("reject_reason", reason); o.put("rejected_by", techName(user))
        o.put("_rejected_user", user); o.remove("_tech")
        setNode(o, "WAIT_ACCEPT"); o.put("status", "pending")
        val e = addEvent(o, user, "reject", body, reason)
        changed(o, user, "reject", message = true)
        return eventResult(o, "reject", e)
    }

    private fun reportOrCancel(user: String, o: JsonObject, ev: String, body: JsonObject): JsonObject {
        ensureOpen(o)
        val remark = body.s("remark")?.trim()?.takeIf { it.isNotEmpty() }
        val text = if (ev == "report") {
            val type = dictName("report_types", body.s("reason_code"))
            if (type == null && remark == null) fail(400, "请选择异常类型或填写说明")
            "异常报备：${type ?: "其他异常"}" + (remark?.let { "（$it）" } ?: "")
        } else {
            remark ?: fail(400, "请填写取消原因")
        }
        if (ev == "report") o.arr("alerts").add(obj("kind" to "report", "level" to "warning", "text" to text))
        else setNode(o, "CANCEL")
        val e = addEvent(o, user, ev, body, text)
        changed(o, user, ev, message = true)
        return eventResult(o, ev, e)
    }

    fun emptyRun(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureOpen(o)
        if (o.status !in dicts.arr("empty_runnable_statuses").strings()) fail(409, "当前状态不能放空")
        val type = body.s("empty_run_type") ?: "onsite"
        dictName("empty_run_types", type) ?: fail(400, "放空类型不正确：$type")
        if (type == "onsite" && o.s("arrived_at") == null) fail(409, "尚未到达现场，不能标记到场放空")
        if (type != "onsite" && o.s("arrived_at") != null) fail(409, "已到达现场，请选择到场放空")
        val remark = body.s("remark")?.trim()?.takeIf { it.isNotEmpty() }
        val reasonName = dictName("empty_run_reasons", body.s("reason_code"))
        if (remark == null && reasonName == null) fail(400, "请选择或填写放空原因")
        o.put("empty_run_at", ts()); o.put("empty_run_type", type)
        o.put("empty_run_reason", listOfNotNull(reasonName, remark).joinToString("：")); o.put("empty_run_by", techName(user))
        setNode(o, "CANCEL")
        val e = addEvent(o, user, "empty_run", body, o.s("empty_run_reason"))
        changed(o, user, "empty_run", message = true)
        return eventResult(o, "empty_run", e)
    }

    // ── order data the technician fills in ──
    fun contact(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureOpen(o); ensureNotCancelled(o)
        val note = body.s("note")?.trim().orEmpty()
        if (note.length < 5) fail(400, "沟通记录太短：请写清「确认故障、确认位置、告知到达时间」")
        val now = ts()
        o.put("contact_note", note); o.put("contact_at", now); o.put("contact_by", techName(user))
        o.arr("contact_log").add(obj("fault" to note, "location" to o.s("location_address"),
            "eta" to (o.i("eta_minutes")?.let { "约${it}分钟" } ?: ""), "at" to now))
        addEvent(o, user, "contact", body, note)
        changed(o, user, "contact", message = false)
        return obj("contact_note" to note, "contact_at" to now, "contact_by" to techName(user))
    }

    fun eta(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureOpen(o); ensureNotCancelled(o)
        val minutes = body.i("eta_minutes") ?: fail(400, "请填写预计到达分钟数")
        if (minutes !in 1..1440) fail(400, "预计到达时间请填 1~1440 分钟")
        if (o.s("arrived_at") != null) fail(409, "已到达现场，无需再填预计到达时间")
        val now = nowTime()
        o.put("eta_minutes", minutes); o.put("eta_at", ts(now.plusMinutes(minutes.toLong()))); o.put("eta_set_at", ts(now))
        changed(o, user, "eta", message = false)
        return obj("eta_minutes" to minutes, "eta_at" to o.s("eta_at"), "eta_set_at" to o.s("eta_set_at"))
    }

    fun mileage(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureNotCancelled(o)
        val legs = listOf("mileage_go", "mileage_work", "mileage_back", "mileage_other")
        val counts = mapOf("wheel_count" to 0..4, "underground_floor" to 0..10)
        if ((legs + counts.keys).all { body.d(it) == null }) fail(400, "请至少填写一项")
        legs.forEach { f -> body.d(f)?.let { if (it < 0 || it > 2000) fail(400, "${mileageNames.s(f) ?: f}数值不合理：$it") } }
        counts.forEach { (f, range) -> body.i(f)?.let { if (it !in range) fail(400, "${if (f == "wheel_count") "小轮数量" else "地库层数"}需在 ${range.first}~${range.last} 之间") } }
        (legs + counts.keys).forEach { f -> body.get(f)?.takeIf { it.isJsonPrimitive }?.let { o.add(f, it) } }
        o.put("mileage_updated_at", ts())
        addEvent(o, user, "mileage", body, legs.mapNotNull { f -> o.d(f)?.let { "${mileageNames.s(f)} $it km" } }.joinToString("，"))
        changed(o, user, "mileage", message = false)
        return obj(*(legs + counts.keys).map { it to o.get(it) }.toTypedArray(), "missing_mileage" to missingMileage(o))
    }

    fun surcharge(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureNotCancelled(o)
        val items = (body.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.objs() ?: emptyList()).map { it ->
            val code = it.s("code")?.trim().orEmpty()
            val known = dictName("surcharge_items", code) ?: fail(400, "未知的附加费项目：$code")
            val amount = it.d("amount") ?: fail(400, "请填写「$known」金额")
            if (amount < 0 || amount > 10_000) fail(400, "「$known」金额不合理：$amount")
            obj("code" to code, "name" to (it.s("name")?.takeIf { n -> n.isNotBlank() } ?: known), "amount" to amount)
        }
        if (items.map { it.s("code") }.toSet().size != items.size) fail(400, "附加费项目重复")
        o.add("surcharge_items", toJson(items))
        o.put("surcharge_note", body.s("note")?.trim()?.takeIf { it.isNotEmpty() })
        val total = items.sumOf { it.d("amount")!! }
        addEvent(o, user, "surcharge", body, if (items.isEmpty()) "清空附加费" else "附加费合计 ¥$total")
        changed(o, user, "surcharge", message = false)
        return obj("surcharge_amount" to total, "surcharge_items" to items, "surcharge_note" to o.s("surcharge_note"))
    }

    fun settle(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureNotCancelled(o)
        if (o.s("arrived_at") == null) fail(409, "到达现场后才能登记收款")
        val type = body.s("settlement_type")?.trim().orEmpty()
        val typeName = dictName("settlement_types", type) ?: fail(400, "结算方式不正确：$type")
        val now = ts()
        if (body.b("skip") == true) {
            if (o.s("settled_at") != null) fail(409, "已记录收款，不能改为稍后收款")
            o.put("settlement_type", type); o.put("settle_skipped_at", now)
        } else {
            val amount = body.d("amount") ?: if (type == "cash" || type == "bargain") fail(400, "请填写实收金额") else 0.0
            if (amount < 0 || amount > 100_000) fail(400, "实收金额不合理：$amount")
            o.put("settlement_type", type); o.put("settle_amount", amount); o.put("settled_at", now); o.remove("settle_skipped_at")
        }
        addEvent(o, user, "settle", body, if (body.b("skip") == true) "稍后收款（$typeName）" else "$typeName ¥${o.d("settle_amount")}")
        changed(o, user, "settle", message = false)
        return obj("settlement_type" to type, "settlement_type_name" to typeName, "settle_amount" to o.d("settle_amount"),
            "settled_at" to o.s("settled_at"), "settle_skipped_at" to o.s("settle_skipped_at"))
    }

    fun destination(user: String, no: String, body: JsonObject): JsonObject {
        val o = mine(user, no)
        ensureOpen(o); ensureNotCancelled(o)
        if (o.node == "ARRIVE_TARGET") fail(409, "已到达目的地，不能再修改目的地")
        val address = body.s("address")?.trim().orEmpty()
        if (address.length < 2) fail(400, "目的地地址太短，请填写完整地址")
        val lat = body.d("lat"); val lng = body.d("lng")
        if ((lat == null) != (lng == null) || (lat != null && (lat !in -90.0..90.0 || lng!! !in -180.0..180.0)))
            fail(400, "目的地坐标不合法")
        val old = o.s("destination_address")
        o.put("destination_address", address); o.put("destination_lat", lat); o.put("destination_lng", lng)
        o.arr("alerts").add(obj("kind" to "destination_changed", "level" to "info", "text" to "目的地已改为：$address",
            "field" to "destination_address", "old" to old, "new" to address))
        changed(o, user, "destination", message = true)
        return obj("destination_address" to address, "destination_lat" to lat, "destination_lng" to lng)
    }

    fun eleOrder(user: String, no: String): JsonObject {
        val o = mine(user, no)
        ensureNotCancelled(o)
        if (o.s("ele_order_no") == null) {
            o.put("ele_order_no", "ELE-$no"); o.put("ele_order_at", ts())
            addEvent(o, user, "ele_order", null, "电子工单 ELE-$no")
            changed(o, user, "ele_order", message = false)
        }
        return obj("ele_order_no" to o.s("ele_order_no"), "ele_order_at" to o.s("ele_order_at"), "url" to "${baseUrl()}ele-order/$no.html")
    }

    /** The electronic work order page (HTML) behind the url above; null if never generated. */
    fun eleOrderPage(no: String): String? {
        val o = orders[no]?.takeIf { it.s("ele_order_no") != null } ?: return null
        val rows = listOf("工单号" to o.s("ele_order_no"), "订单号" to no, "救援类型" to o.s("rescue_type_name"),
            "客户" to o.s("customer_name"), "车牌" to o.s("vehicle_plate"), "救援地" to o.s("location_address"),
            "目的地" to o.s("destination_address"), "技师" to techName(o.s("_tech")), "状态" to nodeName(o.node, o.tow),
            "生成时间" to o.s("ele_order_at"))
        return "<html><head><meta charset=\"utf-8\"><title>电子工单 $no</title></head><body><h1>电子派工单</h1><table>" +
            rows.joinToString("") { (k, v) -> "<tr><th>$k</th><td>${v ?: "-"}</td></tr>" } + "</table></body></html>"
    }

    // ── uploads ──
    private fun count(no: String, kind: String) {
        uploadCounts.getOrPut(no) { HashMap() }.merge(kind, 1, Int::plus)
    }

    private fun checkFile(file: Upload?, what: String, maxBytes: Long): Upload {
        if (file == null || file.bytes.isEmpty()) fail(400, "缺少${what}文件")
        if (file.bytes.size > maxBytes) fail(400, "${what}过大（${file.bytes.size / 1024 / 1024}MB），上限 ${maxBytes / 1024 / 1024}MB")
        return file
    }

    private fun storeMedia(dir: String, file: Upload, defaultExt: String, defaultType: String): String {
        val ext = file.filename?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.length in 1..4 } ?: defaultExt
        val path = "/media/$dir/${nextId()}.$ext"
        media[path] = Media(file.contentType ?: defaultType, file.bytes)
        return path
    }

    private fun newPhoto(key: String?, name: String, type: String, user: String?, lat: Double?, lng: Double?, at: String,
                         file: Upload, capture: String?): JsonObject {
        val url = storeMedia("photos", file, "jpg", "image/jpeg")
        return obj("id" to url.substringAfterLast('/').substringBefore('.').toInt(), "url" to url, "thumbnail_url" to url,
            "photo_type" to type, "photo_type_name" to name, "photo_key" to key, "source" to "app", "capture_source" to capture,
            "uploaded_by" to techName(user), "taken_lat" to lat, "taken_lng" to lng, "taken_at" to at, "created_at" to at)
    }

    private fun photoResult(o: JsonObject, p: JsonObject, outbound: Boolean) = obj(
        "id" to p.i("id"), "url" to p.s("url"), "photo_type" to p.s("photo_type"), "photo_key" to p.s("photo_key"),
        "photo_count" to o.arr("photos").size(), "outbound_event_id" to if (outbound) nextId() else null)

    fun uploadPhoto(user: String, fields: Map<String, String>, file: Upload?): JsonObject {
        val no = fields["order_no"]?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "缺少订单号")
        val o = mine(user, no)
        ensureNotCancelled(o)
        val f = checkFile(file, "照片", 20L shl 20)
        val key = fields["photo_key"]?.trim()?.takeIf { it.isNotEmpty() }
        val p = newPhoto(key, fields["photo_type_name"]?.takeIf { it.isNotBlank() } ?: key?.let { nameOfKey(o, it) } ?: "技师上传",
            fields["photo_type"]?.takeIf { it.isNotBlank() } ?: key ?: "other", user,
            fields["lat"]?.toDoubleOrNull(), fields["lng"]?.toDoubleOrNull(), ts(), f, fields["capture_source"])
        o.arr("photos").add(p)
        count(no, "photo")
        changed(o, user, "photo", message = false)
        return photoResult(o, p, key != null && o.o("writeback")?.b("status_writable") == true)
    }

    fun uploadSign(user: String, no: String, fields: Map<String, String>, file: Upload?): JsonObject {
        val o = mine(user, no)
        ensureNotCancelled(o)
        val type = fields["sign_type"]?.trim()?.takeIf { it.isNotEmpty() } ?: "driver_sign"
        val name = SIGN_NAMES[type] ?: fail(400, "签名类型不正确：$type")
        if (o.s("arrived_at") == null) fail(409, "到达现场后才能签字")
        val f = checkFile(file, "签名", 5L shl 20)
        // A new signature replaces the earlier one of the same kind.
        val photos = o.arr("photos")
        photos.objs().filter { it.s("photo_key") == type }.forEach { photos.remove(it); media.remove(it.s("url")) }
        val p = newPhoto(type, name, "sign", user, fields["lat"]?.toDoubleOrNull(), fields["lng"]?.toDoubleOrNull(), ts(),
            Upload(f.filename, f.contentType ?: "image/png", f.bytes), "sign")
        photos.add(p)
        count(no, "sign")
        addEvent(o, user, "sign", null, name)
        changed(o, user, "sign", message = false)
        return photoResult(o, p, false)
    }

    /** Audio ([video] = false) or video upload. */
    fun uploadClip(user: String, no: String, fields: Map<String, String>, file: Upload?, video: Boolean): JsonObject {
        val o = mine(user, no)
        ensureNotCancelled(o)
        val what = if (video) "视频" else "录音"
        val f = checkFile(file, what, if (video) 48L shl 20 else 20L shl 20)
        val url = storeMedia(if (video) "videos" else "audios", f, if (video) "mp4" else "m4a", if (video) "video/mp4" else "audio/mp4")
        val list = o.arr(if (video) "videos" else "audios")
        val item = obj("id" to url.substringAfterLast('/').substringBefore('.').toInt(), "url" to url,
            "duration_sec" to fields["duration_sec"]?.toIntOrNull(), "fmt" to url.substringAfterLast('.'),
            "uploaded_by" to techName(user), "taken_address" to fields["address"], "created_at" to ts())
        list.add(item)
        count(no, if (video) "video" else "audio")
        changed(o, user, if (video) "video" else "audio", message = false)
        return obj("id" to item.i("id"), "url" to url, "duration_sec" to item.i("duration_sec"),
            (if (video) "video_count" else "audio_count") to list.size())
    }

    fun audios(user: String, no: String): JsonObject {
        val items = visible(user, no).arr("audios")
        return obj("items" to items, "total" to items.size(), "page" to 1, "page_size" to maxOf(items.size(), 20))
    }

    fun deletePhoto(user: String, no: String, photoId: Int) {
        val o = mine(user, no)
        ensureOpen(o)
        val photos = o.arr("photos")
        val p = photos.objs().firstOrNull { it.i("id") == photoId } ?: fail(404, "照片不存在或已删除")
        if (template(o).any { it.s("key") == p.s("photo_key") && it.b("no_modify") == true }) fail(409, "该照片不允许修改或删除")
        photos.remove(p); media.remove(p.s("url"))
        changed(o, user, "photo_delete", message = false)
    }

    // ── orders ──
    fun detail(user: String, no: String): JsonObject = render(visible(user, no), full = true)

    fun listOrders(user: String, status: String, page: Int, pageSize: Int): JsonObject {
        if (page < 1 || pageSize !in 1..100) fail(400, "分页参数不合法")
        val final = setOf("completed", "cancelled")
        val list = orders.values.filter { o ->
            val own = o.s("_tech") == user
            when (status) {
                "active" -> own && o.status !in final
                "history" -> (own && o.status in final) || o.s("_rejected_user") == user
                "all" -> own || o.s("_rejected_user") == user
                else -> fail(400, "status 只支持 active / history / all")
            }
        }.sortedByDescending { parseTs(it.s("created_at")) }
        return obj("items" to list.drop((page - 1) * pageSize).take(pageSize).map { render(it, full = false) },
            "total" to list.size, "page" to page, "page_size" to pageSize)
    }

    /** A dispatcher hands a new order to [user]: waiting for accept, pushed and announced. */
    fun dispatch(user: String, branch: String): String {
        if (user !in techs) fail(404, "技师不存在：$user")
        val no = "RO${++dispatchSeq}"
        val site = places[dispatchSeq % places.size]
        val target = places[(dispatchSeq + 5) % places.size]
        val tow = branch == "tow"
        val o = obj("order_no" to no, "_tech" to user, "work_node" to "WAIT_ACCEPT", "status" to "assigned",
            "work_branch" to if (tow) "tow" else "onsite",
            "rescue_type" to if (tow) "tow" else "jump_start", "rescue_type_name" to if (tow) "拖车" else "搭电",
            "customer_name" to listOf("黄先生", "林女士", "何先生", "马女士")[dispatchSeq % 4],
            "customer_phone" to "1390000${dispatchSeq}", "vehicle_plate" to "浙A${dispatchSeq}X", "vehicle_model" to "比亚迪秦",
            "location_address" to "${site.s("address")}（${site.s("name")}）", "location_lat" to site.d("lat"), "location_lng" to site.d("lng"),
            "destination_address" to if (tow) "${target.s("address")}（${target.s("name")}）" else null,
            "destination_lat" to if (tow) target.d("lat") else null, "destination_lng" to if (tow) target.d("lng") else null,
            "fee" to if (tow) 350.0 else 150.0, "fee_type" to "一口价", "settlement_type" to "cash", "sender_name" to "调度-周敏",
            "created_at" to ts(), "contact_required" to true, "flow" to obj("owner_sign_at_arrive" to true))
        orders[no] = o
        changed(o, user, "dispatch", message = true)
        return no
    }
}
