/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.almerex.rescue.technician.ui.orders

internal class PhotoGroupContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
