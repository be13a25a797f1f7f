/*
 * Identifies who drives a cascade; only SERVICE may advance it.
 */
package com.soltanex

import java.util.Locale

enum class CascadeOwner {
    ACTIVITY,

    SERVICE;

    val token: String get() = name.lowercase(Locale.ROOT)
    val serviceMayAdvance: Boolean get() = this == SERVICE
}
