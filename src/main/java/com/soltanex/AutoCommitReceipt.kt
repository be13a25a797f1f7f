package com.soltanex

/** Owner result that matches only the exact request, episode and runtime generation it was bound to. */
data class AutoCommitReceipt(val requestId: Long, val ownerEpisode: Long, val runtimeGeneration: Long, val bound: Boolean = false) {
    /**
     * An unbound receipt never matches, even when all three ids are equal.
     */
    fun matches(requestId: Long, ownerEpisode: Long, runtimeGeneration: Long): Boolean =
        bound && this.requestId == requestId && this.ownerEpisode == ownerEpisode && this.runtimeGeneration == runtimeGeneration

    val text: String get() = "requestId=$requestId episode=$ownerEpisode runtimeGeneration=$runtimeGeneration"
}
