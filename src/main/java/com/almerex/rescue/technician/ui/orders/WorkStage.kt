/*
 * Turns a backend workNode string and the tow/onsite branch into a front-end stage. The mapping
 * lives in of() alone, and it never returns null. When an order has no node, deriveNode builds one
 * from the order status, and that result goes through of() in turn. The status "rescuing" becomes
 * WORK_FINISH, which resolves differently by branch.
 */
package com.almerex.rescue.technician.ui.orders

/**
 * 工单前台阶段，由 workNode 与作业分支（[BRANCH_ONSITE]/[BRANCH_TOW]）派生。
 * [STRIP] 为阶段条展示的 7 个阶段，[CANCELLED] 不在其中。
 */
enum class WorkStage(val index: Int, val title: String, val short: String, val nodes: Set<String>) {
    OFFER(0, "待接单（已派单）", "接单", setOf("WAIT_ACCEPT")),
    ACCEPTED(1, "已接单（待出发）", "已接", setOf("ACCEPT")),
    EN_ROUTE(2, "已出发（救援中）", "出发", setOf("DEPART")),
    ON_SITE(3, "已到达（验车）", "到达", setOf("ARRIVE")),
    WORKING(4, "施工中", "施工", setOf("CHECK_FINISH", "TRANSFER")),
    TO_AUDIT(5, "待完工（签字/审核）", "待完", setOf("ARRIVE_TARGET")),
    FINISHED(6, "已完工（待调度结算）", "完工", setOf("FINISH")),
    /**
     * CANCELLED shares index 6 with FINISHED, so index cannot tell the two apart. Compare the enum
     * values themselves instead.
     */
    CANCELLED(6, "订单已结束", "取消", setOf("CANCEL"));

    val isFinal get() = this == FINISHED || this == CANCELLED

    /** 该阶段在给定分支下是否为拖车作业中。 */
    fun isTowing(branch: String?): Boolean = this == WORKING && branch == BRANCH_TOW

    companion object {
        /**
         * WORK_FINISH appears in no stage's nodes set and is resolved only here. For example,
         * of("WORK_FINISH", "tow") gives WORKING, while a null branch gives TO_AUDIT because null
         * is not "tow". Any unknown or null node falls back to OFFER.
         */
        fun of(node: String?, branch: String? = BRANCH_ONSITE): WorkStage = when (node) {
            "WAIT_ACCEPT" -> OFFER
            "ACCEPT" -> ACCEPTED
            "DEPART" -> EN_ROUTE
            "ARRIVE" -> ON_SITE
            "CHECK_FINISH" -> WORKING
            "ARRIVE_TARGET" -> TO_AUDIT
            "FINISH" -> FINISHED
            "CANCEL" -> CANCELLED
            // 装车完成：拖车分支仍在施工（等开始拖运）；现场分支进入待完工
            "WORK_FINISH" -> if (branch == BRANCH_TOW) WORKING else TO_AUDIT
            "TRANSFER" -> WORKING
            // 其余（含缺失）节点按待接单处理
            else -> OFFER
        }

        /**
         * 节点缺失时，由订单 status 推导大致的 workNode；未知 status 返回 null。
         */
        fun deriveNode(status: String?): String? = when (status) {
            "pending", "assigned" -> "WAIT_ACCEPT"
            "accepted" -> "ACCEPT"
            "en_route" -> "DEPART"
            "arrived" -> "ARRIVE"
            "rescuing" -> "WORK_FINISH"
            "completed" -> "FINISH"
            "cancelled" -> "CANCEL"
            else -> null
        }

        /**
         * Branch values are matched with exact, case-sensitive string equality.
         */
        const val BRANCH_ONSITE = "onsite"
        const val BRANCH_TOW = "tow"

        /** 阶段条展示的 7 个阶段（不含取消）。 */
        val STRIP: List<WorkStage> = listOf(OFFER, ACCEPTED, EN_ROUTE, ON_SITE, WORKING, TO_AUDIT, FINISHED)
    }
}
