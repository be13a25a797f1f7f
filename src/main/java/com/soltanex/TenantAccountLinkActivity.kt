package com.soltanex

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Spinner followed by the current status line. */
@Composable
private fun LinkProgress(message: String) {
    // No container here, so the caller's layout places the spinner and text.
    CircularProgressIndicator()
    Text(message)
}
