/*
 * Attaches a bearer Authorization header to outgoing OkHttp requests, reading the token from the
 * provider anew on every request.
 */
package com.almerex.rescue.technician.data.api

import okhttp3.Interceptor
import okhttp3.Response

/** 为请求挂 `Authorization: Bearer <token>`；有头则透传。通过 provider 动态读 token，无 token 不挂。 */
internal class AuthInterceptor(private val tokenProvider: () -> String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = tokenProvider()
        // A blank token or an existing Authorization header skips the rewrite, so a header the
        // caller set is never overwritten.
        if (token.isNullOrBlank() || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(
            request.newBuilder().header("Authorization", "Bearer $token").build(),
        )
    }
}
