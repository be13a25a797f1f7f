package com.soltanex

/** Where [ApiEdgeRouting] persists its edge backoff state (a JSON text). */
interface ApiEdgeBackoffStore {
    fun read(): String?
    fun write(json: String)
}
