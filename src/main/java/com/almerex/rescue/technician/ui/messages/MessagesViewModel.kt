package com.almerex.rescue.technician.ui.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.almerex.rescue.technician.core.ServiceLocator
import com.almerex.rescue.technician.data.api.friendlyMessage
import com.almerex.rescue.technician.data.local.MessageReadStore
import com.almerex.rescue.technician.data.model.TechMessage
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import kotlinx.coroutines.launch

class MessagesViewModel(
    private val repo: TechnicianRepository,
    private val readStore: MessageReadStore,
) : ViewModel() {

    var messages by mutableStateOf<List<TechMessage>>(emptyList())
        private set

    var readIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    val unreadCount: Int
        get() = messages.count { it.id !in readIds }

    fun load(showLoading: Boolean = true) {
        if (loading) return

        viewModelScope.launch {
            if (showLoading) loading = true
            error = null
            readIds = readStore.readIds()
            repo.messages()
                .onSuccess { messages = it.items.distinctBy(TechMessage::id) }
                .onFailure { error = it.friendlyMessage() }
            loading = false
        }
    }

    fun refreshUnread() {
        viewModelScope.launch {
            readIds = readStore.readIds()
            repo.messages()
                .onSuccess { messages = it.items.distinctBy(TechMessage::id) }
        }
    }

    fun markRead(id: String) {
        if (id.isBlank() || id in readIds) return
        readIds = readIds + id
        viewModelScope.launch {
            readStore.markRead(listOf(id))
        }
    }

    fun markAllRead() {
        val ids = messages.map(TechMessage::id).filter { it.isNotBlank() }
        if (ids.isEmpty()) return
        readIds = readIds + ids
        viewModelScope.launch {
            readStore.markRead(ids)
        }
    }

    companion object {
        suspend fun clearReadState() {
            // Clears the locally stored read markers; failures are ignored.
            runCatching {
                ServiceLocator.messageReads.clear()
            }
        }
    }
}
