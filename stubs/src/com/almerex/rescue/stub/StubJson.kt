/*
 * Backend stand-in for tests — JSON, time and geometry helpers shared by the stand-in's files.
 * Start it alone with main() in StubBackendKt (port argument, default 8080), or in-process with
 * StubBackend().start(); see StubBackend.kt.
 */
package com.almerex.rescue.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** A broken rule: becomes the envelope {code, message} (401 also becomes HTTP 401). */
internal class StubError(val code: Int, override val message: String) : Exception(message)

internal fun fail(code: Int, message: String): Nothing = throw StubError(code, message)

internal val CN: ZoneId = ZoneId.of("Asia/Shanghai")
private val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

internal fun nowTime(): OffsetDateTime = OffsetDateTime.now(CN)
internal fun ts(t: OffsetDateTime = nowTime()): String = t.atZoneSameInstant(CN).format(TS)
internal fun parseTs(s: String?): OffsetDateTime? = s?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
internal fun today(): LocalDate = LocalDate.now(CN)

/** Minutes from [a] to [b]; null when either is missing. */
internal fun minutesBetween(a: String?, b: String?): Double? {
    val x = parseTs(a) ?: return null
    val y = parseTs(b) ?: return null
    return Duration.between(x, y).seconds / 60.0
}

/** Great-circle distance in metres. */
internal fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(h))
}

// ── JsonObject access ──
internal fun JsonObject.s(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.d(k: String): Double? = get(k)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.i(k: String): Int? = d(k)?.toInt()
internal fun JsonObject.b(k: String): Boolean? = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
internal fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(k, it) }
internal fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }
internal fun JsonArray.strings(): List<String> = filter { it.isJsonPrimitive }.map { it.asString }

/** Sets a value; null removes the key, so absent fields keep the app's defaults. */
internal fun JsonObject.put(k: String, v: Any?) {
    if (v == null) remove(k) else add(k, toJson(v))
}

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> if (x != null) o.add(k.toString(), toJson(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
    else -> JsonPrimitive(v.toString())
}

/** Builds an object, leaving out null values. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = toJson(mapOf(*pairs)) as JsonObject

/** A copy without the stand-in's private keys (those starting with '_'). */
internal fun JsonObject.public(vararg drop: String): JsonObject = JsonObject().also { c ->
    entrySet().forEach { (k, v) -> if (!k.startsWith("_") && k !in drop) c.add(k, v.deepCopy()) }
}

private val RELATIVE = Regex("(now|today)([+-]\\d+)([mhd])")

/** Resolves seed strings like "now-30m" (timestamp) and "today+10d" (date) against the start time. */
internal fun resolveRelative(e: JsonElement): JsonElement = when {
    e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, resolveRelative(v)) } }
    e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(resolveRelative(it)) } }
    e.isJsonPrimitive && e.asJsonPrimitive.isString -> RELATIVE.matchEntire(e.asString)?.let { m ->
        val n = m.groupValues[2].toLong()
        val minutes = when (m.groupValues[3]) { "m" -> n; "h" -> n * 60; else -> n * 1440 }
        if (m.groupValues[1] == "now") JsonPrimitive(ts(nowTime().plusMinutes(minutes)))
        else JsonPrimitive(today().plusDays(minutes / 1440).toString())
    } ?: e
    else -> e
}

/** A 1×1 PNG used as the bytes of seeded photos and attachments. */
internal val PLACEHOLDER_PNG: ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
)
