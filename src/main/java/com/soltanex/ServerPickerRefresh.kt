/*
 * Runnable that asks the activity to show its server picker dialog for the given TextView.
 */
package com.soltanex

import android.widget.TextView

class ServerPickerRefresh(
    private val activity: MainActivity,
    private val view: TextView
) : Runnable {
    override fun run() { activity.showServerPickerDialog(view) }
}
