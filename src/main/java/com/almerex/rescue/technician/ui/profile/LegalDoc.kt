/*
 * Lists the legal documents the app can show, each with its display title.
 */
package com.almerex.rescue.technician.ui.profile

/** 应用内显示的法律文档。 */
enum class LegalDoc(val title: String) {
    SERVICE("服务须知"),
    PRIVACY("隐私政策"),
}
