/*
 * Distinguishes user-driven from automatic triggers, each with its log marker.
 */
package com.soltanex

enum class ActivityTrigger(val marker: String, val userSurface: Boolean) {
    USER("user", true),
    AUTOMATIC("automatic", false),
}
