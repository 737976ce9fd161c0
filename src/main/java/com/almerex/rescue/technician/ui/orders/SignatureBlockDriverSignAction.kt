/*
 * Requests a signature through onSign under the fixed key "driver_sign".
 */
package com.almerex.rescue.technician.ui.orders

internal class SignatureBlockDriverSignAction(
    private val onSign: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSign("driver_sign")
    }
}
