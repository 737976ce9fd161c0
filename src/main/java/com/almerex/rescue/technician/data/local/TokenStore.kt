/*
 * Holds the technician session (access token, refresh token and technician profile) in volatile
 * memory fields backed by a DataStore preferences store. The getters read only memory, so hydrate
 * or hydrateBlocking must run after process start before the token is relied on. Each write
 * updates memory first and then persists. runCatching swallows persistence errors, so memory can
 * end up ahead of disk. The technician is saved as Gson JSON.
 */
package com.almerex.rescue.technician.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.almerex.rescue.technician.data.model.Technician
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * 技师端会话持久化（DataStore + 内存快照）。
 *
 * 登录与退出时同时写入 DataStore 与内存；同步读取 access_token 时使用内存快照。
 */
class TokenStore(private val context: Context) {
    private val gson = Gson()

    @Volatile
    private var memToken: String? = null

    @Volatile
    private var memRefresh: String? = null

    @Volatile
    private var memTechnician: Technician? = null

    val token: String?
        get() = memToken

    val refreshToken: String?
        get() = memRefresh

    val technician: Technician?
        get() = memTechnician

    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    /**
     * 从 DataStore 加载到内存快照；读取失败时保持原状。
     */
    suspend fun hydrate() {
        // If reading the store throws, the method returns early and the current memory snapshot is
        // left untouched.
        val prefs = runCatching { context.sessionStore.data.first() }.getOrElse { return }
        memToken = prefs[KEY_ACCESS]
        memRefresh = prefs[KEY_REFRESH]
        // A malformed JSON string becomes a null technician instead of an exception.
        memTechnician = prefs[KEY_TECHNICIAN]?.let { json ->
            runCatching { gson.fromJson(json, Technician::class.java) }.getOrNull()
        }
    }

    /**
     * 同步回填内存快照。已登录时直接返回。
     */
    fun hydrateBlocking() {
        // A non-blank in-memory token skips the disk read entirely.
        if (isLoggedIn()) return
        runCatching { runBlocking { hydrate() } }
    }

    suspend fun saveSession(accessToken: String, refreshToken: String?, technician: Technician?) {
        memToken = accessToken
        memRefresh = refreshToken
        memTechnician = technician
        runCatching {
            context.sessionStore.edit { prefs ->
                prefs[KEY_ACCESS] = accessToken
                // A null or blank refresh token removes the stored key, so saveSession("a", "", t)
                // leaves no refresh_token entry.
                refreshToken?.takeIf { it.isNotBlank() }?.let { prefs[KEY_REFRESH] = it }
                    ?: prefs.remove(KEY_REFRESH)
                prefs[KEY_TECHNICIAN] = gson.toJson(technician)
            }
        }
    }

    /** 同步更新 access / refresh token；新的 refresh token 为空时保留原值。 */
    fun updateTokensSync(accessToken: String, refreshToken: String?) {
        memToken = accessToken
        // A blank new refresh token keeps the old one. With memRefresh "r", updateTokensSync("b",
        // null) persists "b" and "r".
        if (!refreshToken.isNullOrBlank()) memRefresh = refreshToken
        val refreshSnapshot = memRefresh
        // Blocks the calling thread until the write finishes or fails.
        runBlocking {
            runCatching {
                context.sessionStore.edit { prefs ->
                    prefs[KEY_ACCESS] = accessToken
                    refreshSnapshot?.takeIf { it.isNotBlank() }?.let { prefs[KEY_REFRESH] = it }
                        ?: prefs.remove(KEY_REFRESH)
                }
            }
        }
    }

    suspend fun saveTechnician(technician: Technician?) {
        memTechnician = technician
        runCatching {
            context.sessionStore.edit { prefs ->
                prefs[KEY_TECHNICIAN] = gson.toJson(technician)
            }
        }
    }

    suspend fun clear() {
        memToken = null
        memRefresh = null
        memTechnician = null
        // Clears every key in the store, not only the three defined below.
        runCatching { context.sessionStore.edit { it.clear() } }
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("access_token")
        val KEY_REFRESH = stringPreferencesKey("refresh_token")
        val KEY_TECHNICIAN = stringPreferencesKey("technician")
    }
}
