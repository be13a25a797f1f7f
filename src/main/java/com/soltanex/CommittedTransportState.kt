package com.soltanex

/** The transport the service last committed as CONNECTED, by episode (runtime generation). */
class CommittedTransportState {
    data class Snapshot(val episode: Long, val debug: String, val candidateTransport: String?)

    @Volatile
    private var committed: Snapshot? = null

    fun snapshot(): Snapshot? = committed

    fun commit(episode: Long, candidateTransport: String, preparedDebug: String) {
        committed = Snapshot(episode, ServiceTransportModePolicy.committedDebug(candidateTransport, preparedDebug), candidateTransport)
    }

    fun clear() {
        committed = null
    }
}
