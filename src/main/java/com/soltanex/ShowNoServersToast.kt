package com.soltanex

import android.widget.Toast

/** Показать Toast когда список серверов пуст. */
internal fun showNoServersToast(activity: MainActivity) {
    // Short toast with fixed text; no state is changed here.
    Toast.makeText(activity, "Нет доступных серверов", Toast.LENGTH_SHORT).show()
}
