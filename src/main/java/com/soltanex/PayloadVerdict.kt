/*
 * Three payload verdicts, each paired with a fixed lowercase marker string.
 */
package com.soltanex

enum class PayloadVerdict(val marker: String) {
    VALID("payload_valid"),
    INVALID("payload_invalid"),
    UNKNOWN("payload_unknown")
}
