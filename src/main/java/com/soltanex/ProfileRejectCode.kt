/*
 * Reasons a profile is rejected, carried by a rejection result or by ProfileRejected, whose
 * message is the constant's name.
 */
package com.soltanex

enum class ProfileRejectCode {
    ITEM_NOT_OBJECT,
    TYPE_CONFLICT,
    INVALID_METADATA,
    INVALID_APP_ENDPOINT,
    INVALID_LEGACY,
    DUAL_NOT_OBJECT,
    UNKNOWN_DUAL_FIELD,
    UNKNOWN_ROUTE_FIELD,
    UNSUPPORTED_VERSION,
    INVALID_ROUTE,
    IDENTICAL_ENDPOINTS,
    INVALID_PATH,
    INVALID_PACE,
    INVALID_FLAG,
}
