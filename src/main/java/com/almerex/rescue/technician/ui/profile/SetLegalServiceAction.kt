/*
 * Callback that shows the service notice in the in-app viewer by setting the shared LegalDoc
 * state.
 */
package com.almerex.rescue.technician.ui.profile

import androidx.compose.runtime.MutableState

/** 在应用内打开服务须知 */
internal class SetLegalServiceAction(private val legal: MutableState<LegalDoc?>) : () -> Unit {
    override fun invoke() { legal.value = LegalDoc.SERVICE }
}
