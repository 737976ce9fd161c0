package com.almerex.rescue.technician.ui.orders

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class SurchargeAmountChange(
    private val customAmount: MutableState<String>,
) : Lambda<Unit>(1), (String) -> Unit {
    /**
     * Stores raw text unvalidated; parsing happens only on confirm.
     */
    override fun invoke(value: String) {
        customAmount.value = value
    }
}
