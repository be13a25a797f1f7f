/*
 * Orders ApplicationInfo entries by their PackageManager label, ignoring case.
 */
package com.soltanex

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class ApplicationLabelComparator(private val pm: PackageManager) : Comparator<ApplicationInfo> {
    override fun compare(a: ApplicationInfo, b: ApplicationInfo): Int {
        // Both labels are lowercased first, so "alpha" sorts before "Beta" under compareValues.
        val na = pm.getApplicationLabel(a).toString().lowercase()
        val nb = pm.getApplicationLabel(b).toString().lowercase()
        return compareValues(na, nb)
    }
}
