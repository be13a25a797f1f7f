package com.soltanex

/**
 * Per-request client-side upload diagnostic.
 *
 * Tracks which phase an upload-shaped request is in (connect -> tls -> write -> read)
 * and renders one structured `API_UPLOAD` marker line via [marker].
 */
class ApiUploadTrace(private val label: String, private val bytes: Int) {
    /** Phase the upload is currently in. */
    @Volatile var phase: Phase = Phase.CONNECT
    /** Queue depth reported in the marker. */
    @Volatile var queued: Int = 0
    /** Set when the upload stalled; adds `stalled=1` to the marker. */
    @Volatile var stalled: Boolean = false

    /**
     * Monotonic start time, so the marker's elapsed ms runs from construction and ignores
     * wall-clock changes.
     */
    private val startedNs: Long = System.nanoTime()

    enum class Phase(val marker: String) {
        CONNECT("connect"), TLS("tls"), WRITE("write"), READ("read"),
    }

    /** `API_UPLOAD route=<label> bytes=<n> queued=<n> phase=<phase> code=<code>|err=<type> [stalled=1] ms=<elapsed>`. */
    @JvmOverloads
    fun marker(code: Int? = null, error: Throwable? = null, nowNs: Long = System.nanoTime()): String {
        // A non-null code wins over error; with neither given, the marker reads err=none.
        val outcome = code?.let { "code=$it" } ?: ("err=" + (error?.javaClass?.simpleName ?: "none"))
        val stall = if (stalled) " stalled=1" else ""
        // Integer division truncates, so 2_999_999 ns renders as ms=2.
        val ms = (nowNs - startedNs) / 1_000_000
        return "API_UPLOAD route=$label bytes=$bytes queued=$queued phase=${phase.marker} $outcome$stall ms=$ms"
    }

    /**
     * The threshold is inclusive: a POST body of exactly 16384 bytes is traced.
     */
    companion object {
        /** Smallest POST body that is traced as an upload. */
        const val MIN_BODY_BYTES: Int = 16 * 1024

        /** Trace for an upload-shaped POST, null for any other request. */
        @JvmStatic
        fun forRequest(label: String, request: ProtectedApiRequest): ApiUploadTrace? =
            if (request.method == "POST" && request.body.size >= MIN_BODY_BYTES) ApiUploadTrace(label, request.body.size)
            else null
    }
}
