/*
 * Turns the outcome of a support-ticket send into a toast and a history record. The record is
 * tagged "ticket+logs" or "ticket" depending on includeLogs. A failed ticket is also saved for
 * later.
 */
package com.soltanex

fun MainActivity.showSupportTicketResult(sent: Boolean, leanDegradeApplied: Boolean, finalImageBytes: ByteArray?, includeLogs: Boolean, message: String, lastError: String) {
                            if (sent) {
                                // The no-screenshot note needs both conditions. If
                                // leanDegradeApplied is set but finalImageBytes is null, the plain
                                // success text is shown.
                                val fallbackNote = if (leanDegradeApplied && finalImageBytes != null)
                                    "Обращение отправлено (без скриншота)"
                                else
                                    "Обращение отправлено!"
                                android.widget.Toast.makeText(this@showSupportTicketResult, fallbackNote, android.widget.Toast.LENGTH_LONG).show()
                                addLogSendRecord(true, "ticket", "support-ticket OK", if (includeLogs) "ticket+logs" else "ticket")
                            } else {
                                android.widget.Toast.makeText(this@showSupportTicketResult, "Ошибка отправки. Сохранено.", android.widget.Toast.LENGTH_SHORT).show()
                                // Saves the message, image bytes and logs flag that were passed
                                // in. The failure record carries lastError as its detail.
                                savePendingTicket(message, finalImageBytes, includeLogs)
                                addLogSendRecord(false, "ticket", lastError, if (includeLogs) "ticket+logs" else "ticket")
                            }
                        }
