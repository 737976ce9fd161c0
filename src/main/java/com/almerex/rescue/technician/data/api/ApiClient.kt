/*
 * Builds the Retrofit API over an OkHttp client that stamps version headers and the current token
 * on each request, and hands 401 responses to a token authenticator that uses its own plain
 * client. Envelope helpers turn a response into its data or an ApiException, and apiCall and
 * apiCallUnit fold any thrown error into a Result. friendlyMessage maps a failure to display text,
 * reading detail, message and errors from a JSON HTTP error body when one can be read.
 */
package com.almerex.rescue.technician.data.api

import com.almerex.rescue.technician.BuildConfig
import com.almerex.rescue.technician.core.AppConfig
import com.almerex.rescue.technician.data.local.TokenStore
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.almerex.rescue.technician.data.model.ApiEnvelope
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * Retrofit factory. The auth interceptor reads the current token on every request.
 */
object ApiClient {

    const val HEADER_APP_VERSION = "X-App-Version"
    const val HEADER_APP_CODE = "X-App-Code"

    /**
     * Each call builds two fresh clients, so each create() gets its own connection pools.
     */
    private fun okHttp(tokenStore: TokenStore): OkHttpClient {
        // Separate plain client for token refresh (avoid auth recursion).
        val refreshClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val b = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            // VersionInterceptor runs first, then AuthInterceptor; TokenAuthenticator handles 401.
            .addInterceptor(VersionInterceptor())
            .addInterceptor(AuthInterceptor { tokenStore.token })
            .authenticator(TokenAuthenticator(tokenStore, Gson(), refreshClient))
        // Logging is added after the other interceptors, so it sees the request they built.
        if (AppConfig.isDebug) {
            b.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        }
        return b.build()
    }

    /**
     * Retrofit requires the base URL to end in '/', which API_BASE does by construction.
     */
    fun create(tokenStore: TokenStore): TechnicianApi = Retrofit.Builder()
        .baseUrl(AppConfig.API_BASE)
        .client(okHttp(tokenStore))
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(TechnicianApi::class.java)

    /**
     * Injects every request with the app's version name + version code.
     */
    private class VersionInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request().newBuilder()
                .header(HEADER_APP_VERSION, BuildConfig.VERSION_NAME)
                .header(HEADER_APP_CODE, BuildConfig.VERSION_CODE.toString())
                .build()
            return chain.proceed(req)
        }
    }
}

/** 解包信封：失败抛 [ApiException]，成功返回 data。 */
@Throws(ApiException::class)
fun <T> ApiEnvelope<T>.unwrap(): T {
    // A blank or null server message falls back to a generic failure text that carries the code.
    if (!isOk) throw ApiException(code, message?.takeIf { it.isNotBlank() } ?: "请求失败（code=$code）")
    // A successful envelope with null data still fails, so unwrap never returns null.
    return data ?: throw ApiException(code, "服务端返回数据为空")
}

/** 解包无返回值信封，只校验是否成功。 */
@Throws(ApiException::class)
fun ApiEnvelope<*>.unwrapUnit() {
    if (!isOk) throw ApiException(code, message?.takeIf { it.isNotBlank() } ?: "请求失败（code=$code）")
}

/** 把发接口的调用统一包成 [Result]，屏蔽网络异常与业务异常。（kotlin.Result 本身属 stdlib，非三方库） */
suspend fun <T> apiCall(block: suspend () -> ApiEnvelope<T>): Result<T> =
    try { Result.success(block().unwrap()) } catch (e: Throwable) { Result.failure(e) }

/** 无返回值接口的 [Result] 包装。 */
suspend fun apiCallUnit(block: suspend () -> ApiEnvelope<*>): Result<Unit> =
    try { block().unwrapUnit(); Result.success(Unit) } catch (e: Throwable) { Result.failure(e) }

/**
 * One shared parser for error bodies; a Gson instance can be reused across threads.
 */
private val detailGson = Gson()

/** 从 4xx/5xx 响应体里取 `detail` / `message` / `errors` 拼出业务可读原因。 */
private fun serverMessage(exception: HttpException): String? {
    // A read failure and an absent body both yield null.
    val body = runCatching { exception.response()?.errorBody()?.string() }.getOrNull() ?: return null
    // A body that is not JSON, or not a JSON object, fails to parse and yields null.
    @Suppress("UNCHECKED_CAST")
    val map = runCatching { detailGson.fromJson(body, Map::class.java) as Map<Any?, Any?>? }.getOrNull()
        ?: return null
    val detail = map["detail"] as? String
    val message = map["message"] as? String
    // Takes the message of each object in errors, drops blanks and non-strings, and joins the rest
    // with a full-width semicolon; an empty result becomes null.
    val errors = (map["errors"] as? List<*>)
        ?.mapNotNull { (it as? Map<*, *>)?.get("message") as? String }
        ?.filter { it.isNotBlank() }
        ?.takeIf { it.isNotEmpty() }
        ?.joinToString("；")
    // detail wins over message when both are non-blank.
    val head = detail?.takeIf { it.isNotBlank() } ?: message?.takeIf { it.isNotBlank() }
    // For example, detail "X" with errors "A" and "B" gives "X（A；B）", and errors alone gives
    // "A；B".
    return when {
        head == null -> errors
        errors == null -> head
        else -> "$head（$errors）"
    }
}

/** Throwable → 中文提示文案（直接展示给师傅）。 */
fun Throwable.friendlyMessage(): String = when (this) {
    is ApiException -> message
    is HttpException -> {
        val server = serverMessage(this)
        when {
            // A 401 whose server text mentions Token gets the expired-login text instead of the
            // raw server text; any other server text is shown as it is.
            code() == 401 && server?.contains("Token") == true -> "登录已过期，请重新登录"
            server != null -> server
            // These status-code defaults apply only when no server text could be read.
            code() == 401 -> "登录已过期，请重新登录"
            code() == 403 -> "没有权限执行该操作"
            code() == 404 -> "数据不存在"
            else -> "服务异常（HTTP ${code()}）"
        }
    }
    is SocketTimeoutException -> "网络超时，请检查信号后重试"
    is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
    is IOException -> "网络异常：${message ?: "请稍后重试"}"
    is JsonSyntaxException -> "服务端返回格式异常"
    else -> message ?: "未知错误"
}
