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

/**
 * Retrofit factory. The auth interceptor reads the current token on every request.
 */
object ApiClient {

    const val HEADER_APP_VERSION = "X-App-Version"
    const val HEADER_APP_CODE = "X-App-Code"

    /**
     * Each call builds fresh clients, so callers of create() should keep the result rather than
     * call it repeatedly.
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
        // Added after the version and auth interceptors, so logged requests already carry their
        // headers. BASIC logs only the request line and response code, not headers or bodies.
        if (AppConfig.isDebug) {
            b.addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        }
        return b.build()
    }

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
            // header() replaces any existing value, so these headers never appear twice on a
            // request.
            val req = chain.request().newBuilder()
                .header(HEADER_APP_VERSION, BuildConfig.VERSION_NAME)
                .header(HEADER_APP_CODE, BuildConfig.VERSION_CODE.toString())
                .build()
            return chain.proceed(req)
        }
    }
}
