package com.almerex.rescue.technician.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 独立的 Preferences DataStore：只存"已读通知 id"这一小片状态,和登录会话的 DataStore 分开,互不牵连。
internal val Context.messageReadPrefs: DataStore<Preferences> by preferencesDataStore(name = "almerex_technician_message_read")
