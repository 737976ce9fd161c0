/*
 * Shared callback that takes no arguments and does nothing.
 */
package com.almerex.rescue.technician.ui.orders

object PhotoGroupNoOp : () -> Unit {
    override operator fun invoke() {}
}
