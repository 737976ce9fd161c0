package com.almerex.rescue.technician.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

object AppVisibility {
    /**
     * Starts false, so awaitStarted() suspends until set(true) is first called.
     */
    private val _started = MutableStateFlow(false)
    val started: StateFlow<Boolean> = _started.asStateFlow()
    fun set(started: Boolean) { _started.value = started }

    /**
     * Waits until the app is foreground/started. Uses StateFlow.first() so it wakes
     * immediately (and never misses a transition).
     */
    suspend fun awaitStarted() {
        // Wait without a deadline.
        _started.first { it }
    }
}
