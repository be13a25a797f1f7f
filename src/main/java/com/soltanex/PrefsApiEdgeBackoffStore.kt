package com.soltanex

/** Keeps the API edge backoff state in [PrefsManager]; does nothing before it is initialized. */
object PrefsApiEdgeBackoffStore : ApiEdgeBackoffStore {
    /**
     * Before initialization this reads null, the same as no stored state, and writes are dropped.
     */
    override fun read(): String? =
        if (PrefsManager.isInitialized()) PrefsManager.apiEdgeBackoffJson else null

    override fun write(json: String) {
        if (PrefsManager.isInitialized()) PrefsManager.apiEdgeBackoffJson = json
    }
}
