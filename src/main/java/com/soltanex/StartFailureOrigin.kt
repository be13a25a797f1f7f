package com.soltanex

/**
 * Owner of a failed VPN start, split into local and remote origins.
 */
enum class StartFailureOrigin(val marker: String) {
    LOCAL_READINESS("local_readiness"),
    LOCAL_CORE("local_core"),
    CANCELLED("cancelled"),
    REMOTE_AUTH("remote_auth"),
    REMOTE_TLS("remote_tls"),
    REMOTE_HANDSHAKE("remote_handshake"),
    ;

    val remote: Boolean
        get() = this == REMOTE_AUTH || this == REMOTE_TLS || this == REMOTE_HANDSHAKE

    /**
     * Only the two local origins repair the same candidate; cancellation and every remote origin
     * do not.
     */
    val repairsSameCandidate: Boolean
        get() = this == LOCAL_READINESS || this == LOCAL_CORE
}
