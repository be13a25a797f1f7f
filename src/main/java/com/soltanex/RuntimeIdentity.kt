package com.soltanex

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.text.take

/**
 * Stable, greppable single-line runtime identity markers.
 */
object RuntimeIdentity {

    /**
     * `RUNTIME_ID runtime_generation=<g> recovery_episode=<e> phase=<phase> owner=<owner|none>`
     *
     * @param generation runtime generation.
     * @param episode recovery episode.
     * @param phase lifecycle phase this transition reached.
     * @param owner optional runtime-owner descriptor, omitted as `none`.
     */
    @JvmStatic
    @JvmOverloads
    fun marker(
        generation: Long,
        episode: Long,
        phase: VpnRuntimeState.Phase,
        owner: String? = null,
    ): String =
        "RUNTIME_ID runtime_generation=$generation recovery_episode=$episode " +
            "phase=${phase.name.lowercase()} owner=${owner ?: "none"}"

    /**
     * `Provenance: app=<applicationId> build=<versionCode>/<versionName>/<buildType>
     * src=<sourceCommit12|UNSET> tree=<sourceTree12|UNSET> native=<nativeCommit12|UNSET>`
     *
     * Each of `src`/`tree`/`native` is cut to its first 12 characters.
     */
    @JvmStatic
    fun provenance(
        applicationId: String,
        versionCode: Int,
        versionName: String,
        buildType: String,
        sourceCommit: String,
        sourceTree: String,
        nativeCommit: String,
    ): String {
        // take(12) keeps shorter strings whole, and only empty input becomes UNSET. For example, a
        // 40-character commit is logged as its first 12 characters.
        val src = sourceCommit.take(12).ifEmpty { "UNSET" }
        val tree = sourceTree.take(12).ifEmpty { "UNSET" }
        // Each value is cut on its own, so a single empty input shows UNSET without changing the
        // others.
        val native = nativeCommit.take(12).ifEmpty { "UNSET" }
        return "Provenance: app=$applicationId build=$versionCode/$versionName/$buildType " +
            "src=$src tree=$tree native=$native"
    }
}
