/*
 * Function object that returns null for any item it receives.
 */
package com.almerex.rescue.technician.ui.orders

object NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
