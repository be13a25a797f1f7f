package com.soltanex

/** Outcome of a config load: the accepted config, or the reason there is none. */
sealed interface ConfigLoadResult {
    data class Success(val accepted: AcceptedConfig) : ConfigLoadResult
    data class Failure(val reason: String) : ConfigLoadResult
}
