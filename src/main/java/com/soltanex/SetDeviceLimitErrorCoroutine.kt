package com.soltanex

import android.widget.Toast

/**
 * Shows the exception message. A null message prints as "null".
 */
fun MainActivity.setDeviceLimitErrorCoroutine(e: Exception) { Toast.makeText(this@setDeviceLimitErrorCoroutine, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
