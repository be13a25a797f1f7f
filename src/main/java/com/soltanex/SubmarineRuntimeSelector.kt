/*
 * Turns a JSON array of server objects into immutable snapshots and picks from them. all decodes
 * each element through SubmarineRuntimeSnapshotCodec.fromServer, and manual, auto and headless
 * filter its result, so each call parses the JSON again. declaresUid checks the raw "uid" field
 * without decoding.
 */
package com.soltanex

import org.json.JSONArray

/**
 * Pure helpers for selecting immutable runtime snapshots.
 */
object SubmarineRuntimeSelector {
    @JvmStatic
    fun all(serversJson: String): List<SubmarineRuntimeSnapshot> = try {
        // Malformed JSON gives an empty list. Non-object elements and entries that fromServer
        // rejects are skipped, and their original array index is still what gets passed.
        val servers = JSONArray(serversJson)
        buildList(servers.length()) {
            for (index in 0 until servers.length()) {
                servers.optJSONObject(index)?.let { obj ->
                    SubmarineRuntimeSnapshotCodec.fromServer(obj, index)?.let(::add)
                }
            }
        }
    } catch (_: Throwable) {
        emptyList()
    }

    @JvmStatic
    fun manual(serversJson: String, uid: String): SubmarineRuntimeSnapshot? =
        all(serversJson).firstOrNull { it.uid == uid }

    @JvmStatic
    @JvmOverloads
    fun auto(serversJson: String, h3: Boolean = false): List<SubmarineRuntimeSnapshot> =
        all(serversJson).filter { it.autoselect && it.h3 == h3 }

    @JvmStatic
    @JvmOverloads
    fun headless(
        serversJson: String,
        autoSelect: Boolean,
        selectedUid: String,
        h3: Boolean = false,
    ): SubmarineRuntimeSnapshot? = if (autoSelect) auto(serversJson, h3).firstOrNull()
    else manual(serversJson, selectedUid)

    @JvmStatic
    fun declaresUid(serversJson: String, uid: String): Boolean = try {
        // This can return true for an entry that all drops. Unparseable JSON returns false.
        val servers = JSONArray(serversJson)
        (0 until servers.length()).any { index -> servers.optJSONObject(index)?.opt("uid") as? String == uid }
    } catch (_: Throwable) {
        false
    }
}
