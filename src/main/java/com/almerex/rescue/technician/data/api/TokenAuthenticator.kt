/*
 * Implements an OkHttp Authenticator for expired access tokens. When a request that carried an
 * Authorization header gets a 401, it posts the stored refresh token synchronously, saves the
 * returned tokens in TokenStore, and rebuilds the original request with the new bearer token plus
 * a marker header. Any failure returns null, so OkHttp stops and the 401 reaches the caller.
 */
package com.almerex.rescue.technician.data.api

import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.data.local.TokenStore
import com.almerex.rescue.technician.data.model.ApiEnvelope
import com.almerex.rescue.technician.data.model.RefreshResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route

/**
 * 收到 401 时用「刷新令牌」换新 access_token 并重试原请求；若无刷新令牌则返回 null（不重试）。
 */
internal class TokenAuthenticator(
    private val tokenStore: TokenStore,
    private val gson: Gson,
    private val refreshClient: OkHttpClient,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only a 401 starts a refresh; for any other code, null ends authentication.
        if (response.code != 401) return null
        val req = response.request
        // A request sent without a token gets no refresh.
        if (req.header("Authorization").isNullOrBlank()) return null
        // The marker header means this request already carried a refreshed token, so a second 401
        // is returned as is instead of looping through refreshes.
        if (req.header(HEADER_RETRIED) != null) return null

        val refresh = tokenStore.refreshToken
        if (refresh.isNullOrBlank()) return null

        // Network errors, HTTP errors and parse errors all become null here, so the caller sees
        // the original 401.
        val fresh = runCatching { refreshBlocking(refresh) }.getOrNull() ?: return null
        // The tokens are saved before the retry, so requests built later read the new tokens.
        tokenStore.updateTokensSync(fresh.accessToken, fresh.refreshToken)

        return req.newBuilder()
            .header("Authorization", "Bearer ${fresh.accessToken}")
            .header(HEADER_RETRIED, "1")
            .build()
    }

    private fun refreshBlocking(refreshToken: String): RefreshResponse {
        val body = gson.toJson(RefreshRequest(refreshToken))
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(AppConfig.API_BASE + "technician/refresh")
            .post(body)
            .build()
        // The call runs synchronously on the thread that OkHttp uses to authenticate; use closes
        // the response on every path, including the throws below.
        refreshClient.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IOException("刷新令牌失败：HTTP ${resp.code}")
            }
            val type = object : TypeToken<ApiEnvelope<RefreshResponse>>() {}.type
            // Malformed JSON gives a null envelope instead of an exception, and the null check
            // below reports it.
            val envelope = runCatching { gson.fromJson<ApiEnvelope<RefreshResponse>>(raw, type) }.getOrNull()
            val data = envelope?.takeIf { it.isOk }?.data
            if (data == null) {
                val msg = envelope?.message ?: "响应不合法"
                throw IOException("刷新令牌失败：$msg")
            }
            // A blank token would produce a bare "Bearer " header, so it is rejected here.
            if (data.accessToken.isBlank()) {
                throw IOException("刷新令牌失败：未返回 access_token")
            }
            return data
        }
    }

    private companion object {
        /** 标记已用新令牌重试过的请求，避免重复刷新 */
        const val HEADER_RETRIED = "X-Almerex-Token-Retried"
    }
}
