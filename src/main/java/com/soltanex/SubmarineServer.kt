/*
 * Wraps a SubmarineRuntimeSnapshot and exposes its fields through getters that read the snapshot
 * on every access.
 */
package com.soltanex

data class SubmarineServer(val snapshot: SubmarineRuntimeSnapshot) {
    val uid: String get() = snapshot.uid
    val name: String get() = snapshot.name
    val domain: String get() = snapshot.domain
    val h3: Boolean get() = snapshot.h3
    val forcedIp: String? get() = snapshot.forcedIp
    val autoselect: Boolean get() = snapshot.autoselect
    val profile: SubmarineRuntimeProfile get() = snapshot.profile
}
