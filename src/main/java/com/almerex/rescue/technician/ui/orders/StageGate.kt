package com.almerex.rescue.technician.ui.orders

/** 未解锁阶段的标题与提示。 */
data class StageGate(val title: String, val hint: String)
