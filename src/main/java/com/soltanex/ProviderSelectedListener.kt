/*
 * Saves the selected AdapterView entry as PrefsManager.dohProvider.
 */
package com.soltanex

import android.view.View
import android.widget.AdapterView

class ProviderSelectedListener(private val providers: Array<String>) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // pos indexes providers directly, so the array's order must match the adapter's.
        PrefsManager.dohProvider = providers[pos]
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
