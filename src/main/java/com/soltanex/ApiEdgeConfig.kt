/*
 * Validates an optional api_edge section of a JSON config and turns it into per-tenant edge
 * routes: an SNI hostname, one to four IPs and optional path rules. It also decides whether a
 * request path may use such a route, and it computes retry delays after refusal responses.
 * fromRoot and parse check the raw section, drop unknown tenants, count rejected entries and
 * re-encode the result. That encoded string is what effective and decode read later. decode caches
 * the last string it parsed, together with its result.
 */
package com.soltanex

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ApiEdgeConfig {
    const val SECTION_KEY = "api_edge"
    const val CONFIG_PATH = "/hermes_config2.enc"
    const val STATE_ABSENT = "absent"
    const val STATE_OK = "ok"
    const val STATE_PARTIAL = "partial"
    const val STATE_IGNORED_PREFIX = "ignored:"
    /**
     * Limits are inclusive upper bounds. The section size is measured as the length of the
     * CanonicalJson string of the raw input.
     */
    const val MAX_SECTION_CHARS = 2048
    const val MAX_TENANT_KEYS = 8
    const val MAX_IPS = 4
    const val MAX_PATHS = 16
    private const val MAX_PATH_CHARS = 96
    private const val API_PREFIX = "/api/apk/"
    const val GET_STAGE_BUDGET_MS = 8000L
    const val POST_STAGE_BUDGET_MS = 15000L
    /**
     * Delays are 15 minutes by default and 30 minutes for 403, and a Retry-After value can raise
     * them to at most 60 minutes.
     */
    const val BACKOFF_MS = 15 * 60_000L
    const val MAX_BACKOFF_MS = 60 * 60_000L
    const val REFUSED_BACKOFF_MS = 30 * 60_000L

    /**
     * state holds one of the STATE_ constants; an ignored section carries a reason suffix such as
     * "ignored:too_large" and an empty json.
     */
    data class SectionResult(val json: String, val state: String)

    sealed interface Parsed {
        /**
         * skipped counts known tenants whose entries were rejected; unknown tenant ids are not
         * counted.
         */
        data class Ok(
            val section: ApiEdgeSection,
            val json: String,
            val skipped: Int = 0,
        ) : Parsed
        data class Ignored(val reason: String) : Parsed
    }

    /**
     * The map is empty, so effective returns null for a tenant the section does not mention unless
     * the caller passes its own map.
     */
    @JvmField
    val BUILT_IN: Map<String, TenantApiEdge> = emptyMap()

    private val TECH_DOMAIN = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.selcdn\\.net$",
    )
    /**
     * Leading zeros are rejected: "0", "9" and "255" match, while "01" and "256" do not.
     */
    private const val OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
    private val STRICT_IPV4 = Regex("^$OCTET(?:\\.$OCTET){3}$")
    /** Segments are lowercase path-safe; the final segment may be empty
     *  only on a slash-terminated prefix. Dot segments, empty middle
     *  segments, query/fragment bytes, controls and spaces never match. */
    private val API_PATH = Regex("^/api/apk/(?:[a-z0-9][a-z0-9_-]*/)*(?:[a-z0-9][a-z0-9_-]*)?$")

    @JvmStatic
    fun isRefusal(code: Int) = code == 403 || code == 429 || code >= 500

    @JvmStatic
    fun backoffMs(code: Int, retryAfter: String?, nowWallMs: Long): Long {
        val fallback = when (code) {
            403 -> REFUSED_BACKOFF_MS
            429 -> BACKOFF_MS
            else -> BACKOFF_MS
        }
        // A past HTTP date gives a negative retry, so the fallback wins.
        val retry = retryAfterMs(retryAfter, nowWallMs) ?: 0L
        return maxOf(fallback, minOf(MAX_BACKOFF_MS, retry))
    }

    private fun retryAfterMs(value: String?, nowWallMs: Long): Long? {
        val header = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Plain integer seconds; negative values are treated as absent, and values above 3600 are
        // capped.
        header.toLongOrNull()?.let { seconds ->
            return if (seconds < 0) null else minOf(seconds, 3600L) * 1000L
        }
        return try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            format.parse(header)?.time?.minus(nowWallMs)
        } catch (_: Exception) { null }
    }

    /** Any hostname shaped like a Selectel CDN technical domain. */
    @JvmStatic
    fun isTechDomain(value: String?) = value != null && TECH_DOMAIN.matches(value)

    /** A technical hostname other than the one excluded here. */
    @JvmStatic
    fun isProjectTechDomain(value: String?): Boolean =
        isTechDomain(value) && value != "project-edge.cdn.example"

    @JvmStatic
    fun isStrictIpv4(value: String?) = value != null && STRICT_IPV4.matches(value)

    /** A strict IPv4 address in the 151.236.* space. The prefix is
     *  recognition only, not proof of identity. */
    @JvmStatic
    fun isEdgeIp(value: String?) =
        value != null && isStrictIpv4(value) && value.startsWith("151.236.")

    @JvmStatic
    fun isValid(edge: TenantApiEdge): Boolean {
        if (!isProjectTechDomain(edge.sni)) return false
        if (edge.ips.size !in 1..MAX_IPS) return false
        if (!edge.ips.all(::isEdgeIp)) return false
        // parseEdge removes duplicate IPs before calling this, so this rejects only edges built
        // elsewhere.
        if (edge.ips.toSet().size != edge.ips.size) return false
        // Null paths means every structurally eligible path may use the edge.
        val paths = edge.paths ?: return true
        return paths.size in 1..MAX_PATHS && paths.all(::isPathRule)
    }

    private fun isPathRule(value: String): Boolean = value.length <= MAX_PATH_CHARS &&
        (value == CONFIG_PATH || API_PATH.matches(value))

    @JvmStatic
    fun eligible(path: String, edge: TenantApiEdge): Boolean {
        // The query is stripped for rule matching, but ProtectedApiPolicy.selectelObjectPath
        // receives the full path.
        val p = path.substringBefore('?')
        val structuralPath = p == CONFIG_PATH || (
            p.startsWith(API_PREFIX) &&
                ProtectedApiPolicy.selectelObjectPath(path) != null
        )
        if (!structuralPath) return false
        val paths = edge.paths ?: return true
        // A rule ending in a slash matches by prefix: "/api/apk/v1/" matches "/api/apk/v1/x". Any
        // other rule must match exactly.
        return paths.any { if (it.endsWith('/')) p.startsWith(it) else p == it }
    }

    @JvmStatic
    fun fromRoot(root: JSONObject): SectionResult {
        return try {
            // A missing key is "absent", which differs from a present but rejected section.
            if (!root.has(SECTION_KEY)) return SectionResult("", STATE_ABSENT)
            when (val parsed = parse(root.opt(SECTION_KEY))) {
                is Parsed.Ok -> SectionResult(parsed.json, if (parsed.skipped > 0) STATE_PARTIAL else STATE_OK)
                is Parsed.Ignored -> SectionResult("", STATE_IGNORED_PREFIX + parsed.reason)
            }
        } catch (_: Throwable) {
            SectionResult("", STATE_IGNORED_PREFIX + "malformed")
        }
    }

    @JvmStatic
    fun parse(value: Any?): Parsed {
        val section = value as? JSONObject ?: return Parsed.Ignored("not_object")
        if (CanonicalJson.stringify(section).length > MAX_SECTION_CHARS) {
            return Parsed.Ignored("too_large")
        }
        // "v" is optional, but if present it must be exactly 1.
        if (section.has("v") && section.opt("v") != 1) return Parsed.Ignored("version")
        // A missing "on" counts as true, while a non-boolean "on" rejects the whole section.
        val sectionOn = optionalBoolean(section, "on") ?: return Parsed.Ignored("on")
        val tenants = if (section.has("t")) section.opt("t") as? JSONObject
        else null
        if (section.has("t") && tenants == null) return Parsed.Ignored("tenants")
        // An enabled section needs tenants; a disabled one may omit "t".
        if (tenants == null && sectionOn) return Parsed.Ignored("tenants")
        // The key count is checked before unknown ids are dropped.
        if ((tenants?.length() ?: 0) > MAX_TENANT_KEYS) return Parsed.Ignored("too_large")

        val known = Tenant.all.map { it.id }.toSet()
        val tenantMap = LinkedHashMap<String, TenantApiEdge?>()
        var skipped = 0
        tenants?.keys()?.forEach { tenantId ->
            // Unknown tenant ids are dropped without counting as skipped.
            if (tenantId !in known) {
                return@forEach
            }
            val entry = tenants.opt(tenantId) as? JSONObject
            val entryOn = entry?.let { optionalBoolean(it, "on") }
            if (entry == null || entryOn == null) {
                skipped++
                return@forEach
            }
            // An explicit off entry is stored as null. effective then returns null for that tenant
            // instead of using a built-in edge.
            if (!entryOn) {
                tenantMap[tenantId] = null
                return@forEach
            }
            val edge = parseEdge(entry)
            if (edge != null) tenantMap[tenantId] = edge else skipped++
        }
        val normalized = ApiEdgeSection(sectionOn, tenantMap)
        // The encoded json leaves out unknown and skipped tenants, so it can be shorter than the
        // input.
        return Parsed.Ok(normalized, encode(normalized), skipped)
    }

    @JvmStatic
    @JvmOverloads
    fun effective(
        tenant: Tenant?,
        sectionJson: String,
        builtIn: Map<String, TenantApiEdge> = BUILT_IN,
    ): TenantApiEdge? {
        if (tenant == null) return null
        decode(sectionJson)?.let {
            // A disabled section turns off edges for every tenant, including built-in ones.
            if (!it.on) return null
            // A key mapped to null returns null; only an absent key falls through to builtIn.
            if (tenant.id in it.tenants) return it.tenants[tenant.id]
        }
        return builtIn[tenant.id]?.takeIf(::isValid)
    }

    /**
     * The string and its result are swapped as one pair, so a reader never sees a result paired
     * with a different string.
     */
    @Volatile private var memo: Pair<String, ApiEdgeSection?> = "" to null

    @JvmStatic
    fun decode(json: String): ApiEdgeSection? {
        if (json.isEmpty()) return null
        val (cachedJson, cachedSection) = memo
        if (cachedJson == json) return cachedSection
        // Strings that fail to parse cache a null section, so repeated calls skip re-parsing.
        val section = runCatching { (parse(JSONObject(json)) as? Parsed.Ok)?.section }.getOrNull()
        memo = json to section
        return section
    }

    private fun parseEdge(entry: JSONObject): TenantApiEdge? {
        // Any field of the wrong type returns null, which parse counts as skipped.
        val sni = entry.opt("sni") as? String ?: return null
        val ipsArray = entry.opt("ips") as? JSONArray ?: return null
        if (ipsArray.length() !in 1..MAX_IPS) return null
        val ips = ArrayList<String>()
        for (index in 0 until ipsArray.length()) ips += ipsArray.opt(index) as? String ?: return null

        val paths = if (!entry.has("paths")) null else {
            val array = entry.opt("paths") as? JSONArray ?: return null
            if (array.length() !in 1..MAX_PATHS) return null
            ArrayList<String>().also { values ->
                for (index in 0 until array.length()) {
                    values += array.opt(index) as? String ?: return null
                }
            }
        }
        val edge = TenantApiEdge(sni, ips.distinct(), paths)
        return edge.takeIf(::isValid)
    }

    private fun optionalBoolean(value: JSONObject, name: String): Boolean? =
        if (!value.has(name)) true else value.opt(name) as? Boolean

    /**
     * The output always carries v = 1 and writes off tenants as {"on":false}, so it passes parse
     * again.
     */
    private fun encode(section: ApiEdgeSection): String {
        val tenants = JSONObject()
        section.tenants.forEach { (id, edge) ->
            tenants.put(
                id,
                if (edge == null) {
                    JSONObject().put("on", false)
                } else {
                    JSONObject()
                        .put("sni", edge.sni)
                        .put("ips", JSONArray(edge.ips))
                        .also { obj ->
                            edge.paths?.let { paths -> obj.put("paths", JSONArray(paths)) }
                        }
                },
            )
        }
        return CanonicalJson.stringify(
            JSONObject().put("v", 1).put("on", section.on).put("t", tenants),
        )
    }

    /** The section of the current accepted config snapshot, else the one
     *  stored in preferences, else empty. */
    @JvmStatic
    fun acceptedSectionJson(): String {
        // The current snapshot's section wins over the stored preference, and the preference is
        // read only after PrefsManager is initialized.
        ConfigRepositoryProvider.current()?.snapshot?.apiEdgeJson?.let { return it }
        return if (PrefsManager.isInitialized()) PrefsManager.apiEdgeSectionJson else ""
    }
}
