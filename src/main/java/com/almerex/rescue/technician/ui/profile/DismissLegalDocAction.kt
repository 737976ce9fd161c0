/*
 * Closes the in-app legal document viewer by clearing the shared LegalDoc state to null.
 */
package com.almerex.rescue.technician.ui.profile

import androidx.compose.runtime.MutableState

/** 关闭法律文档查看器 */
internal class DismissLegalDocAction(
    private val legal: MutableState<LegalDoc?>,
) : () -> Unit {
    override fun invoke() { legal.value = null }
}
