package com.soltanex

/**
 * Источник текущей категории сети.
 */
interface ApiNetworkModeAware {
    /**
     * The return type is non-null, so implementations must always pick one mode.
     */
    fun networkMode(): ApiNetworkMode
}
