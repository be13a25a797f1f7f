package com.soltanex

sealed interface ConfigParseResult {
    data class Accepted(
        val snapshot: ConfigSnapshot,
        val quarantinedItems: List<QuarantinedConfigItem>,
    ) : ConfigParseResult

    /** The whole config is refused for [code]. */
    data class RootRejected(val code: ConfigRejectCode) : ConfigParseResult
}
