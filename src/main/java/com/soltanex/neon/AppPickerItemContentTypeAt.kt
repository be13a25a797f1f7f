/*
 * Turns a per-item type function into a lookup by list index.
 */
package com.soltanex.neon

private class AppPickerItemContentTypeAt(
    private val typeFn: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeFn(items[index])
}
