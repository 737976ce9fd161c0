/*
 * Four detail stages in their display order, each with a Chinese title.
 */
package com.almerex.rescue.technician.ui.orders

/**
 * 订单详情的 4 个阶段。
 */
internal enum class DetailStep(val title: String) {
    ARRIVE("抵达查验"),
    WORK("作业装车"),
    FINISH("到达目的地"),
    COMPLETE("完成任务")
}
