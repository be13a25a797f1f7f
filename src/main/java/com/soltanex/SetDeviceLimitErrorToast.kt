/*
 * Shows a short toast on MainActivity with the exception's message, printing null when the message
 * is absent.
 */
package com.soltanex

import android.widget.Toast

fun MainActivity.setDeviceLimitErrorToast(e: Exception) { Toast.makeText(this@setDeviceLimitErrorToast, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
