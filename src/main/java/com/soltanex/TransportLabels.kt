package com.soltanex

/** Maps transport ids to user-facing labels; unknown ids are returned as given. */
object TransportLabels {
    /**
     * Matching ignores case, but an unknown id is returned in its given case. Null and empty map
     * to "—".
     */
    @JvmStatic
    fun of(transport: String?): String? = when (transport?.lowercase()) {
        "bunker", "turn" -> "Бункер"
        "reality" -> "Реальность"
        "submarine_h2", "submarine" -> "Подводная лодка"
        "submarine_h3" -> "Подводная лодка"
        "hysteria2", "hysteria" -> "Молния"
        "xhttp" -> "Мобильный интернет"
        "", null -> "—"
        else -> transport
    }

    /**
     * Null or empty ids show as "—" on either side of the arrow.
     */
    @JvmStatic fun switchReason(from: String?, to: String?): String = of(from) + " не ответила → " + of(to)
}
