/*
 * Generic reply wrapper holding a status code, message and optional payload.
 */
package com.almerex.rescue.technician.data.model

/** 统一返回包装 {code, message, data} */
data class ApiEnvelope<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
) {
    /**
     * Only code 200 counts as success, so the default 0 fails.
     */
    val isOk: Boolean get() = code == 200
}
