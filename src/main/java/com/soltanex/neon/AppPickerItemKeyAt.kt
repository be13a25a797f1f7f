/*
 * Maps a list index to its item's key through keyFn; out-of-range indexes throw.
 */
package com.soltanex.neon

private class AppPickerItemKeyAt(
    private val keyFn: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFn(items[index])
}
