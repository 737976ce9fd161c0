/*
 * Holds the active-order count and the busy flag derived from it; update recomputes both from a
 * list and reset clears them.
 */
package com.almerex.rescue.technician.core

/** Snapshot of current active orders. */
object WorkState {
    @Volatile var busy = false
        private set
    @Volatile var activeOrderCount = 0
        private set

    fun update(activeOrderNos: List<String>) {
        activeOrderCount = activeOrderNos.size
        busy = activeOrderCount > 0
    }

    fun reset() {
        busy = false
        activeOrderCount = 0
    }
}
