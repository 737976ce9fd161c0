package com.almerex.rescue.technician.ui.orders

/**
 * 五种标准结算方式：[code] 是提交给后台的 settlement_type，[text] 是界面上的名字。
 */
enum class SettleType(val code: String, val text: String) {
    CASH("cash", "现金"),
    CREDIT("credit", "签单"),
    MONTHLY("monthly", "月结"),
    BARGAIN("bargain", "议价"),
    FREE("free", "免费"),
}
