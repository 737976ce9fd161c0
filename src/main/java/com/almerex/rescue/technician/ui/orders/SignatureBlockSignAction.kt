/*
 * Requests a signature through onSign, using the owner key given at construction.
 */
package com.almerex.rescue.technician.ui.orders

internal class SignatureBlockSignAction(
    private val onSign: (String) -> Unit,
    private val ownerKey: String,
) : () -> Unit {
    override fun invoke() {
        onSign(ownerKey)
    }
}
