/*
 * Identifies one admitted episode, and its text joins owner token, episode, generation and serial.
 */
package com.soltanex

data class AutoEpisodeToken(val owner: CascadeOwner, val episode: Long, val generation: Long, val serial: Long) {
    val text: String = "${owner.token}:$episode:$generation:$serial"
    override fun toString(): String = text
}
