package com.soltanex

/**
 * Why a native tunnel start failed, classified from the error evidence.
 */
enum class NativeStartFailure {
    /**
     * No error evidence at all; the policy maps it to READY rather than to a failure.
     */
    NONE,

    /** The tunnel's credential was refused at HTTP auth. */
    AUTH_REJECTED,

    /** The endpoint itself was rejected before the tunnel could start. */
    INVALID_ENDPOINT,

    /** No usable credential was supplied. */
    MISSING_CREDENTIAL,

    /** The warm gate refused the start. */
    WARM_GATE_REFUSED,

    /** Any other native-start failure. */
    CORE_FAILED,

    /** A newer start owns the tunnel slot; this start is void. */
    STALE,

    /** The start was cancelled before it could run. */
    CANCELLED
}
