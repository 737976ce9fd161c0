/*
 * Defines the item kind strings and decides which upload failures PhotoOutboxFlusher retries with
 * backoff and which it quarantines.
 */
@file:JvmName("PhotoOutboxKt")

package com.almerex.rescue.technician.data.photo

import com.almerex.rescue.technician.data.api.ApiException
import java.io.IOException
import retrofit2.HttpException

/** 待传队列中条目的类型。 */
const val KIND_PHOTO = "photo"
/**
 * flush compares item.kind against these values, and any other value is uploaded as a photo.
 */
const val KIND_SIGN = "sign"
const val KIND_AUDIO = "audio"

/**
 * IOException，以及 5xx / 408 / 429 的 [ApiException] 或 HTTP 状态（[HttpException]，如网关 502）视作可重试的错误；
 * 其他 4xx（业务拒绝）不重试。
 */
fun Throwable.isRetryableUploadError(): Boolean = when (this) {
    is ApiException -> code >= 500 || code == 408 || code == 429
    is HttpException -> code() >= 500 || code() == 408 || code() == 429
    is IOException -> true
    else -> false
}
