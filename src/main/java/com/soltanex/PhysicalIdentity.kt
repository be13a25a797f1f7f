package com.soltanex

/**
 * Diagnostic identity for a physical network, built from one [PhysicalNetworkInfo] snapshot.
 *
 * The same network (same [PhysicalNetworkInfo.id]) can change its identity string and validation,
 * so this value is taken per change and compared as a whole.
 */
data class PhysicalIdentity(
    val id: Long,
    val identity: String,
    val transport: PhysicalNetworkInfo.Transport,
    val validated: Boolean,
    val degraded: Boolean,
) {
    /**
     * Adds the id to the transport label so two networks of the same transport stay distinct in
     * log lines.
     */
    val label: String
        get() = "${RecoveryPhysicalEvidence.transportLabel(transport)}/$id"

    /** A log suffix: `<label>:identity=<identity>:validated=<0|1>:degraded=<0|1>`. */
    val audit: String
        get() = "$label:identity=$identity:validated=${if (validated) 1 else 0}:" +
            "degraded=${if (degraded) 1 else 0}"

    companion object {
        /**
         * degraded is not part of PhysicalNetworkInfo, so callers pass it in; it defaults to
         * false.
         */
        @JvmStatic
        @JvmOverloads
        fun of(info: PhysicalNetworkInfo, degraded: Boolean = false): PhysicalIdentity =
            PhysicalIdentity(info.id, info.identity, info.transport, info.validated, degraded)

        /** A null-safe label for log lines. */
        @JvmStatic
        fun label(identity: PhysicalIdentity?): String = identity?.label ?: "none"
    }
}
