/*
 * The three outcomes a cascade start can report; they carry no data.
 */
package com.soltanex

enum class CascadeStartResult {
    VERDICT_DOWNSTREAM,
    FAILED,
    DEFERRED
}
