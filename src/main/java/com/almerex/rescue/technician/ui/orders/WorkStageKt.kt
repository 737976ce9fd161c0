/*
 * Extensions derive everything the order screen shows from one RescueOrder. The branch defaults to
 * onsite and the node falls back to one derived from status. Both go through WorkStage.of to give
 * the stage. The trip, action, gate and hint checks all switch on that stage, and inside WORKING
 * they also look at the raw node. Each call recomputes the stage rather than caching it.
 */
@file:JvmName("WorkStageKt")

package com.almerex.rescue.technician.ui.orders

import com.almerex.rescue.technician.data.model.RescueOrder

/** 订单作业分支，缺省为现场（onsite）。 */
val RescueOrder.branch: String get() = workBranch ?: WorkStage.BRANCH_ONSITE

/** 是否拖车分支。 */
val RescueOrder.isTow: Boolean get() = branch == WorkStage.BRANCH_TOW

/**
 * 有效 workNode：优先 [RescueOrder.workNode]，缺省时按 status 推导（[WorkStage.deriveNode]）。
 */
val RescueOrder.effectiveNode: String? get() = workNode ?: WorkStage.deriveNode(status)

/**
 * 由有效 workNode + 作业分支派生当前阶段。
 */
fun RescueOrder.stage(): WorkStage = WorkStage.of(effectiveNode, branch)

/**
 * 是否处于行程阶段：非拖车仅为出发途中；拖车另含施工阶段的 TRANSFER / WORK_FINISH 节点。
 */
fun RescueOrder.isTripStage(): Boolean = when {
    !isTow -> stage() == WorkStage.EN_ROUTE // 非拖车：仅出发途中为行程
    // A tow order counts as on a trip while en route as well.
    stage() == WorkStage.EN_ROUTE -> true
    // 拖车：装车完成（WORK_FINISH）与拖运中（TRANSFER）为行程；CHECK_FINISH 为施工段
    stage() == WorkStage.WORKING -> effectiveNode == "TRANSFER" || effectiveNode == "WORK_FINISH"
    stage() == WorkStage.TO_AUDIT -> false // 待完工不再算行程
    else -> false
}

/**
 * 拖运进行中：拖车分支施工阶段且节点为 TRANSFER。
 */
fun RescueOrder.isHeadingToDestination(): Boolean = isTow && stage() == WorkStage.WORKING && effectiveNode == "TRANSFER"

/**
 * 当前阶段的主动作；完工/取消返回 null。
 * 施工阶段按节点与分支区分：拖车装车前后为「开始拖运」，现场验车后为「施工完成」，其余为「到达目的地」。
 */
fun RescueOrder.stageAction(): StageAction? {
    // The node is read once. stage() derives from the same effectiveNode, so the checks below
    // agree with it.
    val node = effectiveNode
    val tow = isTow
    return when (stage()) {
        WorkStage.OFFER -> StageAction("接单", listOf("accept"))
        WorkStage.ACCEPTED -> StageAction("出发，赶往救援地", listOf("depart"))
        WorkStage.EN_ROUTE -> StageAction("到达救援地", listOf("arrive"))
        WorkStage.ON_SITE -> StageAction("开始施工", listOf("check_finish"))
        // WORKING comes from CHECK_FINISH, from TRANSFER, or from WORK_FINISH on tow only, since
        // onsite WORK_FINISH maps to TO_AUDIT. A tow order at CHECK_FINISH sends "work" then
        // "transfer" in one action. TRANSFER on either branch falls to the else branch.
        WorkStage.WORKING -> when {
            node == "CHECK_FINISH" && tow ->
                StageAction("装车完成，开始拖运", listOf("work", "transfer"))
            node == "WORK_FINISH" && tow ->
                StageAction("装车完成，开始拖运", listOf("transfer"))
            node == "CHECK_FINISH" ->
                StageAction("施工完成", listOf("work"))
            else ->
                StageAction("到达目的地", listOf("arrive_target"))
        }
        WorkStage.TO_AUDIT -> StageAction("提交审核", listOf("complete"))
        // The when covers every enum value, so adding a stage will not compile until it is handled
        // here.
        WorkStage.FINISHED, WorkStage.CANCELLED -> null
    }
}

/** 该阶段需拍照的步骤编号；无则为空集。 */
fun WorkStage.photoSteps(): Set<Int> = when (this) {
    // Keep in step with photoTitle, which is non-null for exactly these three stages.
    WorkStage.ON_SITE -> setOf(1)
    WorkStage.WORKING -> setOf(3)
    WorkStage.TO_AUDIT -> setOf(2)
    else -> emptySet()
}

/** 该阶段的拍照块标题；null=本阶段无拍照。 */
fun WorkStage.photoTitle(): String? = when (this) {
    WorkStage.ON_SITE -> "抵达查验照片"
    WorkStage.WORKING -> "作业装车照片"
    WorkStage.TO_AUDIT -> "到达目的地照片"
    else -> null
}

/** 是否需要在该阶段收集电子签字（仅待完工）。 */
fun WorkStage.needsSignature(): Boolean = this == WorkStage.TO_AUDIT

/** 车主签字块标题。 */
fun WorkStage.ownerSignLabel(): String = "车主签名"

/**
 * 当前阶段的前置闸门：未满足时返回提示，无闸门返回 null。
 */
fun RescueOrder.stageGate(): StageGate? = when (stage()) {
    // Only this gate clears, once contactDone is true. The ON_SITE and TO_AUDIT gates are returned
    // without checking whether photos or signatures already exist.
    WorkStage.ACCEPTED -> if (contactDone) null else StageGate("先联系车主", "请填写沟通记录：故障现象、车辆位置、预计到达时间")
    // 拖车另需拍作业环境与拖车环
    WorkStage.ON_SITE -> StageGate("验车拍照",
        if (isTow) "请拍摄：车牌、仪表盘、故障点、作业环境、拖车环" else "请拍摄：车牌、仪表盘、故障点")
    WorkStage.TO_AUDIT -> StageGate("电子签字", "请让车主签字，并留下司机签名")
    else -> null
}

/**
 * 施工阶段的下一步提示：现场分支为固定文案，拖车分支按节点给出；其余情况返回 null。
 */
fun RescueOrder.workingHint(): String? {
    if (stage() != WorkStage.WORKING) return null
    if (!isTow) return "现场作业：完成后进入待完工"
    // Onsite orders return before this point, so WORK_FINISH is reached here only on the tow
    // branch.
    return when (effectiveNode) {
        "WORK_FINISH" -> "已上板，下一步：开始拖运"
        "CHECK_FINISH" -> "已验车，下一步：装车"
        "TRANSFER" -> "拖运中，下一步：到达目的地"
        else -> null
    }
}
