/*
 * Backend stand-in for tests: a small working replacement of the rescue app's backend, written
 * from the app's own callers. It serves on 127.0.0.1 the REST calls under api/v1/technician/…
 * (envelope {code, message, data}), the WebSocket ws?token=… that pushes order.status_changed,
 * the update manifest app-version.json and the APK it names, and the uploaded media. State lives
 * in memory, seeded from stubs/data/seed.json (or the path in system property stub.seed).
 *
 * Start alone: main() below, class com.almerex.rescue.stub.StubBackendKt, optional port argument
 * (default 8080), run from the project directory with the test class path (the README's command
 * starts it together with the app). In tests: val stub = StubBackend().start(); … stub.shutdown().
 */
package com.almerex.rescue.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubBackend(seedPath: String? = null) {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val server = MockWebServer()
    @Volatile private var state: StubState
    private val seed: JsonObject
    private val sockets = ConcurrentHashMap<WebSocket, String>()

    private class Grant(val user: String, val access: String, val refresh: String, @Volatile var expiresAt: Long)
    private val byAccess = ConcurrentHashMap<String, Grant>()
    private val byRefresh = ConcurrentHashMap<String, Grant>()

    init {
        val path = seedPath ?: System.getProperty("stub.seed") ?: "stubs/data/seed.json"
        val file = File(path)
        require(file.isFile) { "后端替身找不到种子数据：${file.absolutePath}（在项目目录下启动，或用 -Dstub.seed=路径 指定）" }
        seed = resolveRelative(JsonParser.parseString(file.readText(Charsets.UTF_8))).asJsonObject
        state = StubState(seed.deepCopy(), { baseUrl }, ::push)
    }

    /** Puts orders, uploads, messages and the rest back to the seed and answers back to normal; issued tokens stay valid. */
    fun reset() {
        // A copy each time: the state changes its orders and vehicles in place.
        state = StubState(seed.deepCopy(), { baseUrl }, ::push)
        holdMs = { 0L }
        manifestDown = false
    }

    // ── test hooks ──
    /** Lifetime of access tokens issued from now on (default 5 minutes). */
    @Volatile var accessTokenTtlMs: Long = 5 * 60_000L
    /** The version the manifest offers, seeded from seed.json "update". */
    @Volatile var latestVersionCode: Int = state.update.i("version_code") ?: 46
    @Volatile var latestVersionName: String = state.update.s("version_name") ?: "0.9.16"
    @Volatile var latestNotes: String = state.update.s("notes") ?: ""
    @Volatile var latestForce: Boolean = state.update.b("force") ?: false
    /** Size in bytes of the APK served at the manifest's url. */
    @Volatile var apkSize: Int = state.update.i("size") ?: 204_800
    @Volatile var apkDownloads: Int = 0; private set
    @Volatile var pushesSent: Int = 0; private set
    val openSocketCount: Int get() = sockets.size
    /** Milliseconds to hold the answer to a request, by its URL (answers that come late or out of order). */
    @Volatile var holdMs: (HttpUrl) -> Long = { 0L }
    /** While set, the update manifest answers 503 (a check that fails). */
    @Volatile var manifestDown: Boolean = false

    /** Makes every access token issued so far expired (the next call gets 401 and must refresh). */
    fun expireAccessTokens() = byAccess.values.forEach { it.expiresAt = 0 }

    /** Dispatches a new order (waiting for accept) to [username]; returns its order number. */
    fun dispatchNewOrder(username: String = "tech01", branch: String = "onsite"): String = synchronized(state) { state.dispatch(username, branch) }

    /** Uploads stored for an order, by kind: photo, sign, audio, video (deletions don't lower them). */
    fun uploadCounts(orderNo: String): Map<String, Int> = synchronized(state) { state.uploadCounts[orderNo]?.toMap() ?: emptyMap() }

    /** The order as its detail call returns it (a copy), or null. */
    fun order(orderNo: String): JsonObject? = synchronized(state) { state.orders[orderNo]?.let { state.render(it, true).deepCopy() } }

    /** The last heartbeat body with username, status and at; and the number of heartbeats. */
    val lastHeartbeat: JsonObject? get() = synchronized(state) { state.lastHeartbeat?.deepCopy() }
    val heartbeatCount: Int get() = synchronized(state) { state.heartbeatCount }

    /** The seeded demo account (first technician): username to password. */
    val demoAccount: Pair<String, String> get() = state.techs.values.first().let { it.s("username")!! to it.s("password")!! }

    // ── lifecycle ──
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"
    val manifestUrl: String get() = baseUrl + "app-version.json"

    fun start(port: Int = 0): StubBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        sockets.keys.forEach { runCatching { it.close(1001, "server shutdown") } }
        sockets.clear()
        server.shutdown()
    }

    // ── push ──
    private fun push(user: String, frame: JsonObject) {
        val text = gson.toJson(frame)
        sockets.filterValues { it == user }.keys.forEach { if (it.send(text)) pushesSent++ }
    }

    private fun webSocket(url: HttpUrl): MockResponse {
        val grant = url.queryParameter("token")?.let { byAccess[it] }
        if (grant == null || grant.expiresAt < System.currentTimeMillis()) return unauthorized()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { sockets[webSocket] = grant.user }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
        })
    }

    // ── HTTP ──
    private fun envelope(code: Int, message: String, data: Any? = null, http: Int = 200): MockResponse =
        MockResponse().setResponseCode(http).setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(obj("code" to code, "message" to message, "data" to data)))

    private fun unauthorized() = MockResponse().setResponseCode(401).setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(obj("code" to 401, "message" to "Token 无效或已过期，请重新登录", "detail" to "Token 无效或已过期")))

    private fun bytes(contentType: String, body: ByteArray) = MockResponse().setHeader("Content-Type", contentType).setBody(Buffer().write(body))

    private fun handle(r: RecordedRequest): MockResponse {
        // MockWebServer records every request; drop them so long runs and big uploads don't pile up.
        while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null) Unit
        val url = r.requestUrl ?: return envelope(400, "请求地址不合法", http = 400)
        val seg = url.pathSegments.filter { it.isNotEmpty() }
        holdMs(url).takeIf { it > 0 }?.let(Thread::sleep)
        return try {
            when {
                seg == listOf("app-version.json") && manifestDown -> envelope(503, "服务暂不可用", http = 503)
                seg == listOf("app-version.json") -> MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(manifest())
                seg.size == 2 && seg[0] == "download" -> apk(seg[1])
                seg.firstOrNull() == "media" -> synchronized(state) { state.media[url.encodedPath] }
                    ?.let { bytes(it.contentType, it.bytes) } ?: envelope(404, "文件不存在", http = 404)
                seg.size == 2 && seg[0] == "ele-order" -> synchronized(state) { state.eleOrderPage(seg[1].removeSuffix(".html")) }
                    ?.let { bytes("text/html; charset=utf-8", it.toByteArray()) } ?: envelope(404, "电子工单不存在", http = 404)
                seg == listOf("ws") -> webSocket(url)
                seg.size >= 3 && seg[0] == "api" && seg[1] == "v1" && seg[2] == "technician" -> api(r, url, seg.drop(3))
                else -> envelope(404, "接口不存在：${url.encodedPath}", http = 404)
            }
        } catch (e: StubError) {
            if (e.code == 401) unauthorized() else envelope(e.code, e.message)
        } catch (e: Exception) {
            envelope(500, "服务内部错误：${e.message}", http = 500)
        }
    }

    private fun manifest(): String = GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(mapOf(
        "technician" to mapOf("version_code" to latestVersionCode, "version_name" to latestVersionName, "notes" to latestNotes,
            "size" to apkSize.toLong(), "url" to "${baseUrl}download/technician-$latestVersionCode.apk", "force" to latestForce),
        "dispatcher" to null,
    ))

    private fun apk(name: String): MockResponse {
        if (name != "technician-$latestVersionCode.apk") return envelope(404, "安装包不存在", http = 404)
        apkDownloads++
        val magic = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
        val body = ByteArray(apkSize) { i -> if (i < 4) magic[i] else (i * 31 % 251).toByte() }
        return bytes("application/vnd.android.package-archive", body)
            .setHeader("Content-Disposition", "attachment; filename=\"$name\"")
    }

    // ── auth ──
    private fun issue(user: String): JsonObject {
        val g = Grant(user, "at_" + UUID.randomUUID().toString().replace("-", ""), "rt_" + UUID.randomUUID().toString().replace("-", ""),
            System.currentTimeMillis() + accessTokenTtlMs)
        byAccess[g.access] = g; byRefresh[g.refresh] = g
        return obj("access_token" to g.access, "refresh_token" to g.refresh, "expires_in" to accessTokenTtlMs / 1000)
    }

    private fun grantOf(r: RecordedRequest): Grant {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        val g = token?.let { byAccess[it] } ?: fail(401, "未登录")
        if (g.expiresAt < System.currentTimeMillis()) fail(401, "Token 已过期")
        return g
    }

    // ── multipart ──
    private class Form(val fields: Map<String, String>, val file: Upload?)

    private fun form(r: RecordedRequest, body: Buffer): Form {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "请使用 multipart 表单上传")
        val fields = HashMap<String, String>()
        var file: Upload? = null
        MultipartReader(body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val data = part.body.readByteArray()
                if (filename != null || name == "file") file = Upload(filename, part.headers["Content-Type"], data)
                else fields[name] = String(data, Charsets.UTF_8)
            }
        }
        return Form(fields, file)
    }

    // ── REST under api/v1/technician/ ──
    private fun api(r: RecordedRequest, url: HttpUrl, p: List<String>): MockResponse {
        val method = r.method ?: "GET"
        val raw = r.body.readByteArray()
        fun json(): JsonObject = if (raw.isEmpty()) JsonObject() else runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }
            .getOrElse { fail(400, "请求体不是合法的 JSON 对象") }
        fun q(k: String) = url.queryParameter(k)
        fun qInt(k: String, def: Int) = q(k)?.let { it.toIntOrNull() ?: fail(400, "参数 $k 不合法") } ?: def
        fun route(m: String, vararg pattern: String) = m == method && p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }

        if (route("POST", "login")) {
            val user = synchronized(state) { state.login(json()) }
            return envelope(200, "ok", issue(user).apply { put("technician", synchronized(state) { state.me(user) }) })
        }
        if (route("POST", "refresh")) {
            val g = json().s("refresh_token")?.let { byRefresh.remove(it) }
                ?: return envelope(401, "刷新令牌无效，请重新登录", http = 401)
            byAccess.remove(g.access)
            return envelope(200, "ok", issue(g.user))
        }
        val grant = grantOf(r)
        val user = grant.user
        val data: Any? = synchronized(state) {
            when {
                route("POST", "logout") -> { byAccess.remove(grant.access); byRefresh.remove(grant.refresh); null }
                route("GET", "me") -> state.me(user)
                route("GET", "stats") -> state.stats(user, q("period") ?: "day")
                route("GET", "dicts") -> state.dicts
                route("GET", "orders") -> state.listOrders(user, q("status") ?: "active", qInt("page", 1), qInt("page_size", 20))
                route("GET", "orders", "*") -> state.detail(user, p[1])
                route("GET", "orders", "*", "photo-requirements") -> state.requirements(user, p[1])
                route("POST", "orders", "*", "events") -> state.reportEvent(user, p[1], json())
                route("POST", "orders", "*", "empty-run") -> state.emptyRun(user, p[1], json())
                route("POST", "orders", "*", "surcharges") -> state.surcharge(user, p[1], json())
                route("POST", "orders", "*", "settle") -> state.settle(user, p[1], json())
                route("POST", "orders", "*", "eta") -> state.eta(user, p[1], json())
                route("POST", "orders", "*", "mileage") -> state.mileage(user, p[1], json())
                route("POST", "orders", "*", "ele-order") -> state.eleOrder(user, p[1])
                route("POST", "orders", "*", "contact") -> state.contact(user, p[1], json())
                route("POST", "orders", "*", "destination") -> state.destination(user, p[1], json())
                route("GET", "orders", "*", "audios") -> state.audios(user, p[1])
                route("DELETE", "orders", "*", "photos", "*") ->
                    state.deletePhoto(user, p[1], p[3].toIntOrNull() ?: fail(400, "照片编号不合法")).let { null }
                route("POST", "photos") -> form(r, Buffer().write(raw)).let { state.uploadPhoto(user, it.fields, it.file) }
                route("POST", "orders", "*", "sign") -> form(r, Buffer().write(raw)).let { state.uploadSign(user, p[1], it.fields, it.file) }
                route("POST", "orders", "*", "audio") -> form(r, Buffer().write(raw)).let { state.uploadClip(user, p[1], it.fields, it.file, false) }
                route("POST", "orders", "*", "video") -> form(r, Buffer().write(raw)).let { state.uploadClip(user, p[1], it.fields, it.file, true) }
                route("GET", "work-events") -> state.workEvents(user, qInt("limit", 50))
                route("GET", "messages") -> state.messagesOf(user, qInt("limit", 50))
                route("POST", "heartbeat") -> state.heartbeat(user, json())
                route("GET", "place", "search") -> state.searchPlaces(q("keywords"), q("city"), qInt("limit", 10))
                route("GET", "place", "reverse") -> state.reversePlace(q("lat")?.toDoubleOrNull(), q("lng")?.toDoubleOrNull())
                route("POST", "vehicle-photos") -> form(r, Buffer().write(raw)).let { state.uploadVehiclePhoto(it.file) }
                route("GET", "vehicles") -> state.myVehicles(user)
                route("GET", "vehicles", "reminders") -> state.vehicleReminders(user)
                route("GET", "vehicles", "*", "records") ->
                    state.vehicleRecords(user, p[1].toLongOrNull() ?: fail(400, "车辆编号不合法"), q("record_type"), qInt("limit", 50))
                route("POST", "vehicles", "*", "records") ->
                    state.createVehicleRecord(user, p[1].toLongOrNull() ?: fail(400, "车辆编号不合法"), json())
                route("DELETE", "vehicles", "*", "records", "*") -> state.deleteVehicleRecord(user,
                    p[1].toLongOrNull() ?: fail(400, "车辆编号不合法"), p[3].toLongOrNull() ?: fail(400, "记录编号不合法")).let { null }
                else -> fail(404, "接口不存在：$method ${url.encodedPath}")
            }
        }
        return envelope(200, "ok", data)
    }
}

/** Runs the stand-in alone: port from args[0] (default 8080); prints its address and the demo account, then blocks. */
fun main(args: Array<String>) {
    val stub = StubBackend().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    val (user, password) = stub.demoAccount
    println("救援技师端后端替身已启动：${stub.baseUrl}")
    println("  接口：${stub.baseUrl}api/v1/technician/…   推送：${stub.baseUrl.replace("http://", "ws://")}ws?token=…")
    println("  更新清单：${stub.manifestUrl}")
    println("  演示账号：$user / $password")
    Runtime.getRuntime().addShutdownHook(Thread { stub.shutdown() })
    Thread.currentThread().join()
}
