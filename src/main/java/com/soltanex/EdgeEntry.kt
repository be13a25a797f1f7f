/*
 * Declares three plain constants, GO, SKIP and STOP, with no attached behaviour.
 */
package com.soltanex

enum class EdgeEntry {
    GO,
    SKIP,
    STOP,
}
