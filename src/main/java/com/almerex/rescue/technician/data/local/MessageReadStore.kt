/*
 * Keeps the ids of read notifications in the messageReadPrefs DataStore so read state survives
 * restarts. markRead merges a batch into the stored set and caps it at MAX_IDS; readIds returns
 * the stored set and clear removes it. Every operation swallows failures, so a failed read returns
 * an empty set and a failed write is lost without error.
 */
package com.almerex.rescue.technician.data.local

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey

import kotlinx.coroutines.flow.first

/** 「已读」本地状态：通知 id 的一个 set 存进 Preferences DataStore，重启不丢。 */
class MessageReadStore(private val context: Context) {

    suspend fun readIds(): Set<String> = try {
        context.messageReadPrefs.data.first()[KEY_IDS] ?: emptySet()
    } catch (e: Throwable) {
        emptySet()
    }

    /** 把一批消息标为已读。只认非空白 id；最多留最近 MAX_IDS 条（保序，丢最旧），避免无限涨。 */
    suspend fun markRead(ids: Collection<String>) {
        val add = ids.filter { it.isNotBlank() }.toSet()
        if (add.isEmpty()) return
        try {
            context.messageReadPrefs.edit { prefs ->
                var merged = (prefs[KEY_IDS] ?: emptySet()).toCollection(LinkedHashSet())
                for (id in add) {                  // 把"本批新读"提到队尾,这样读得晚=靠近队尾,超限裁剪时才保得住
                    merged.remove(id)
                    merged.add(id)
                }
                if (merged.size > MAX_IDS) {
                    // For example, 398 stored ids plus 5 new ones gives 403, and takeLast(400)
                    // drops the 3 at the front.
                    merged = merged.toList().takeLast(MAX_IDS).toCollection(LinkedHashSet())
                }
                prefs[KEY_IDS] = merged
            }
        } catch (e: Throwable) {
            // 持久化失败就静默忽略
        }
    }

    /** 清空已读记录。 */
    suspend fun clear() {
        try {
            context.messageReadPrefs.edit { it.remove(KEY_IDS) }
        } catch (e: Throwable) {
            // 失败静默忽略
        }
    }

    companion object {
        /** 本地已读记录上限：保留最近这么多个 id，旧的丢。 */
        const val MAX_IDS = 400

        private val KEY_IDS = stringSetPreferencesKey("read_ids")
    }
}
