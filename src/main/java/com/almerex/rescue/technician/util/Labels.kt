/*
 * Maps raw status, event, source, rescue-type and platform codes to Chinese display text, and
 * pairs order and execution statuses with badge colors. The lookup helpers never fail on a missing
 * key: they fall back to the raw code, to "-" or to a fixed default. statusOf reads only
 * ORDER_STATUS, never EXECUTION_STATUS, and orderTitle is the only reader of PLATFORM_NAME.
 */
package com.almerex.rescue.technician.util

import androidx.compose.ui.graphics.Color
import com.almerex.rescue.technician.data.model.RescueOrder

/**
 * 枚举 → 中文标签，展示时统一用这里映射。
 */
object Labels {

    /**
     * Label and color shown together; statusOf also builds one on the spot, in grey, for a status
     * that has no entry.
     */
    data class StatusMeta(val label: String, val color: Color)

    /**
     * Keyed by the raw order status string; "en_route" and "rescuing" share the same blue.
     */
    val ORDER_STATUS: Map<String, StatusMeta> = mapOf(
        "pending" to StatusMeta("待派单", Color(0xFFFF9800)),
        "assigned" to StatusMeta("已派单", Color(0xFF00BCD4)),
        "accepted" to StatusMeta("已接单", Color(0xFF2F54EB)),
        "en_route" to StatusMeta("出发中", Color(0xFF1677FF)),
        "arrived" to StatusMeta("到达现场", Color(0xFF722ED1)),
        "rescuing" to StatusMeta("救援中", Color(0xFF1677FF)),
        "completed" to StatusMeta("完成", Color(0xFF52C41A)),
        "cancelled" to StatusMeta("已取消", Color(0xFF8C8C8C)),
    )

    /** 技师端执行状态，用于区分“已指派待技师接单”等阶段。 */
    val EXECUTION_STATUS: Map<String, StatusMeta> = mapOf(
        "assigned" to StatusMeta("已指派", Color(0xFF00BCD4)),
        "accepted" to StatusMeta("已接单", Color(0xFF2F54EB)),
        "departed" to StatusMeta("已出发", Color(0xFF1677FF)),
        "arrived" to StatusMeta("已到达", Color(0xFF722ED1)),
        "working" to StatusMeta("作业中", Color(0xFF1677FF)),
        "finished" to StatusMeta("已完成", Color(0xFF52C41A)),
        "cancelled" to StatusMeta("已取消", Color(0xFF8C8C8C)),
    )

    /**
     * A code missing here is shown raw by eventOf, not blank.
     */
    val EVENT_LABEL: Map<String, String> = mapOf(
        "accept" to "接单",
        "depart" to "出发",
        "arrive" to "到达现场",
        "work" to "开始作业",
        "complete" to "完成作业",
        "cancel" to "取消",
        "reject" to "拒单",
        "report" to "异常报备",
        "heartbeat" to "位置心跳",
        "check_finish" to "提交勘验资料",
        "transfer" to "开始转运",
        "arrive_target" to "到达交付点",
        "empty_run" to "放空",
        "mileage" to "填报里程",
        "surcharge" to "附加费",
        "settle" to "收款",
        "sign" to "签名",
        "ele_order" to "生成电子工单",
        "contact" to "沟通记录",
    )

    /**
     * "app" and "technician" resolve to the same label.
     */
    val SOURCE_LABEL: Map<String, String> = mapOf(
        "platform" to "平台同步",
        "app" to "技师端",
        "console" to "控制台",
        "technician" to "技师端",
    )

    /**
     * Second choice in rescueTypeOf, used only when the order's own rescueTypeName is blank or
     * null.
     */
    val RESCUE_TYPE: Map<String, String> = mapOf(
        "tow" to "拖车",
        "jump_start" to "搭电",
        "tire_change" to "换胎",
        "fuel" to "送油",
        "lockout" to "开锁",
        "winch" to "脱困/吊装",
        "other" to "其他",
    )

    /**
     * Keyed by order.platformId and consulted only when platformName is blank.
     */
    val PLATFORM_NAME: Map<String, String> = mapOf(
        "hechang" to "赫畅",
        "didi" to "迪迪",
        "changtong" to "畅通",
        "tongcheng" to "同城",
        "cias" to "中保车服",
        "cyy928" to "车友援",
        "sinoassist" to "中道",
        "jinuo" to "吉诺",
        "chediandian" to "车点点",
        "yangguang" to "阳光速援 · 平台直单",
    )

    /**
     * A null status gives label "-" and an unknown one keeps its raw text, both in grey; for
     * example "paused" gives StatusMeta("paused", grey).
     */
    fun statusOf(status: String?): StatusMeta =
        status?.let { ORDER_STATUS[it] } ?: StatusMeta(status ?: "-", Color(0xFF8C8C8C))

    /**
     * Translated label first, then the raw code, then "-" for null.
     */
    fun eventOf(event: String?): String = event?.let { EVENT_LABEL[it] } ?: event ?: "-"

    /**
     * A blank rescueTypeName is skipped; a null or unmapped rescueType ends in the generic default
     * label.
     */
    fun rescueTypeOf(order: RescueOrder): String =
        order.rescueTypeName?.takeIf { it.isNotBlank() }
            ?: order.rescueType?.let { RESCUE_TYPE[it] }
            ?: "救援"

    /** 主标题：有平台工单号时取 "平台名 #平台工单号"，否则用 orderNo。 */
    fun orderTitle(order: RescueOrder): String =
        if (!order.platformOrderNo.isNullOrBlank()) {
            // Name chain: non-blank platformName, then PLATFORM_NAME[platformId], then the default
            // name; with platformName null, an unmapped platformId and platformOrderNo "A1", the
            // title is the default name plus " #A1".
            val platform = order.platformName?.takeIf { it.isNotBlank() }
                ?: PLATFORM_NAME[order.platformId] ?: "阳光速援"
            "$platform #${order.platformOrderNo}"
        } else {
            // Reached whenever platformOrderNo is null, empty or whitespace.
            order.orderNo
        }
}
