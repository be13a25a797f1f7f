package com.soltanex.neon

import androidx.compose.ui.focus.FocusRequester

/** Фокус на кнопку «Установить». */
private suspend fun requestInstallFocus(focus: FocusRequester) {
    // The requester must already be attached to a composed node, or requestFocus throws.
    focus.requestFocus()
}
