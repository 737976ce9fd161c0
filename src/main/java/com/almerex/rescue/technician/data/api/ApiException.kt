package com.almerex.rescue.technician.data.api

/** 业务异常：信封返回非成功时抛出。 */
class ApiException(val code: Int, override val message: String) : Exception(message)
