/*
 * Type function that returns null for every item it is given.
 */
package com.soltanex.neon

private object AppPickerItemsNoKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
