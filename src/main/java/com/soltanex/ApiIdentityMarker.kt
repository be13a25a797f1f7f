package com.soltanex

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

/**
 * Маркер вида identity-значения: строка `API_IDENTITY site=... kind=...`
 * и дедуп по site через [lastKindBySite].
 */
object ApiIdentityMarker {

    private val HWID_SHAPE = Regex("^[0-9a-fA-F]{16}$")
    private val UUID_SHAPE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-" +
            "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    private val lastKindBySite = ConcurrentHashMap<String, String>()

    /**
     * Вид [value]: `"empty"`, `"hwid"`, `"uuid_like"` или `"other"`.
     */
    @JvmStatic
    fun kind(value: String?): String = when {
        // Null and the empty string both count as empty.
        value.isNullOrEmpty() -> "empty"
        HWID_SHAPE.matches(value) -> "hwid"
        UUID_SHAPE.matches(value) -> "uuid_like"
        else -> "other"
    }

    /** Форматит single-line маркер для site со значением [value]. */
    @JvmStatic
    fun line(site: String, value: String?): String =
        "API_IDENTITY site=$site kind=${kind(value)}"

    /**
     * Форматит маркер, только если kind(value) отличается от
     * предыдущего для [site]; иначе null.
     * First call per site always emits (there's no prior state).
     */
    @JvmStatic
    fun lineIfChanged(site: String, value: String?): String? {
        val new = kind(value)
        // Only the kind is stored per site, never the value. put returns the previous kind in the
        // same step.
        val prev = lastKindBySite.put(site, new)
        return if (prev == new) null else line(site, value)
    }
}
