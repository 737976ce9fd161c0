package com.almerex.rescue.technician.ui.orders

/**
 * 一个阶段的动作：按钮文案 + 要提交的事件码。
 */
data class StageAction(val label: String, val events: List<String>)
