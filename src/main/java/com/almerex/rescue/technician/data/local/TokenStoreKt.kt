package com.almerex.rescue.technician.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// 登录会话的 Preferences DataStore,文件名 "almerex_technician_session"。
internal val Context.sessionStore: DataStore<Preferences> by preferencesDataStore(name = "almerex_technician_session")
