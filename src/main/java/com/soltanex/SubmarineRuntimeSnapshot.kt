/*
 * Wraps one decoded server entry and derives its connection fields from the profile. For a Dual
 * profile, domain and forcedIp come from the upload side.
 */
package com.soltanex

data class SubmarineRuntimeSnapshot(
    val uid: String,
    val name: String,
    val autoselect: Boolean,
    val profile: SubmarineRuntimeProfile,
) {
    val domain: String
        get() = when (val value = profile) {
            is SubmarineRuntimeProfile.Dual -> value.config.upload.sni
            is SubmarineRuntimeProfile.Legacy -> value.domain
        }
    val forcedIp: String?
        get() = when (val value = profile) {
            is SubmarineRuntimeProfile.Dual -> value.config.upload.ip
            is SubmarineRuntimeProfile.Legacy -> value.forcedIp
        }
    /**
     * This is true only for a Legacy profile with h3 set.
     */
    val h3: Boolean
        get() = (profile as? SubmarineRuntimeProfile.Legacy)?.h3 ?: false
    /**
     * Dual keys always show port 443 for both sides. A Legacy entry with domain d and remotePath p
     * gives "legacy:d:p", and without a remotePath it gives "legacy:d".
     */
    val stableKey: String
        get() = when (val value = profile) {
            is SubmarineRuntimeProfile.Dual ->
                "dual:${value.config.upload.ip}/${value.config.upload.sni}:443/${value.config.download.ip}/${value.config.download.sni}:443"
            is SubmarineRuntimeProfile.Legacy ->
                "legacy:${value.domain}${value.remotePath?.let { ":$it" }.orEmpty()}"
        }
}
