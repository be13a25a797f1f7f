package com.soltanex

/** Why a whole config root was refused, carried by ConfigParseResult.RootRejected. */
enum class ConfigRejectCode {
    ROOT_NOT_OBJECT,
    MALFORMED_ROOT,
    NO_USABLE_ENDPOINTS,
    INVALID_OBFS,
    INVALID_PIN,
    INVALID_XHTTP,
    WRONG_SECTION_TYPE,
    INVALID_WHITELIST,
}
