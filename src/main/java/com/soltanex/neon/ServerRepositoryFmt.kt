/*
 * Formats a byte count with 1024-based units, with one decimal only for gigabytes: 3_145_728 gives
 * "3 МБ".
 */
package com.soltanex.neon

import java.util.Locale

private object ServerRepositoryFmt {
    fun bytes(b: Long): String = when {
        b >= 1_073_741_824L -> String.format(Locale.US, "%.1f ГБ", b / 1_073_741_824.0)
        b >= 1_048_576L -> String.format(Locale.US, "%.0f МБ", b / 1_048_576.0)
        b >= 1_024L -> String.format(Locale.US, "%.0f КБ", b / 1_024.0)
        else -> "$b Б"
    }
}
