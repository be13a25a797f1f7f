/*
 * One picker row: a header, or a label with an optional uid.
 */
package com.soltanex

data class PickerItem(val label: String, val uid: String?, val isHeader: Boolean = false)
