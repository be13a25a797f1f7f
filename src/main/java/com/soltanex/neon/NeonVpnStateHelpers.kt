/*
 * Adapts ServerRepository data for the Neon UI: a composable keeps one NeonVpnState and starts its
 * run, servers map to NeonServer, and a label falls back to fixed text.
 */
package com.soltanex.neon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

@Composable
fun rememberNeonVpnState(demo: String?): NeonVpnState {
    val state = remember { NeonVpnState(demo) }
    // The Unit key starts run once when this enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        state.run()
    }
    return state
}

fun loadNeonServers(): List<NeonServer> =
    ServerRepository.list().map { NeonServer(uid = it.uid, name = it.name) }

fun selectedServerLabel(): String =
    if (ServerRepository.autoSelect) {
        val active = ServerRepository.activeName()
        if (active.isNotEmpty()) active else "\u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440"
    } else {
        val uid = ServerRepository.selectedUid
        // An unknown uid is shown raw; only an empty uid uses the fallback text.
        ServerRepository.nameFor(uid) ?: uid.ifEmpty { "\u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440" }
    }
