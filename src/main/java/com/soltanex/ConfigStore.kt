package com.soltanex

/** Durable home of the accepted config: the encrypted body and its parsed sections. */
interface ConfigStore {
    /** The cached encrypted body, "" when none. */
    fun readEncrypted(): String

    /** Writes [accepted] (and [encrypted], "" for subscription material) at once; false when the write failed. */
    fun commit(encrypted: String, accepted: AcceptedConfig): Boolean
}
