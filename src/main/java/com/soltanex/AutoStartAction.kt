/*
 * Possible answers to a start request, each with a log marker.
 */
package com.soltanex

enum class AutoStartAction(val marker: String) {
    START("start"),
    JOIN("join"),
    DEFER("defer"),
    OBSERVE("observe"),
    RECHECK("recheck"),
    REFUSE("refuse"),
}
