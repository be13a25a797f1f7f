package com.soltanex

import org.json.JSONArray
import org.json.JSONObject

/** Builds the head-less AUTO candidate offer from the app servers (plain, side-effect-free). */
object AutoTypedXhttpCandidates {

    enum class Exclusion(val marker: String) {
        NOT_XHTTP("not_xhttp"),
        /** Hard entitlement boundary: apps present but not including vpnr. */
        NOT_ENTITLED("not_entitled"),
        /** x5 skipped because there are no gigabytes. */
        NO_GIGABYTES("no_gigabytes"),
        /** Shape refused by the strict compiler. */
        NOT_COMPILABLE("not_compilable"),
    }

    data class Excluded(val uid: String, val reason: Exclusion)

    data class Offer(
        val candidates: List<TypedXhttpProfile>,
        val excluded: List<Excluded>,
        /** uids of the compiled x5 candidates. */
        val mobileUids: Set<String> = emptySet(),
    )

    /** Head-less key: a metadata-only transport binding (uid@host). */
    @JvmStatic
    fun headlessKey(profile: TypedXhttpProfile): String = "xhttp:${profile.uid}@${profile.host}"

    @JvmStatic
    fun candidateKey(profile: TypedXhttpProfile, configHash: String): CandidateKey =
        CandidateKey(
            transport = "xhttp",
            host = headlessKey(profile),
            port = profile.port,
            configHash = configHash,
        )

    /** Entitlement boundary. apps absent → universal (not entitlement-restricted). */
    @JvmStatic
    fun entitled(server: JSONObject): Boolean {
        // A missing or JSON-null "apps" counts as universal. A present value that is not an array
        // counts as not entitled.
        if (!server.has("apps") || server.isNull("apps")) return true
        val apps = server.opt("apps") as? JSONArray ?: return false
        for (i in 0 until apps.length()) {
            // Non-string entries are ignored. The match is exact after trimming and
            // case-sensitive.
            if ((apps.opt(i) as? String)?.trim() == "vpnr") return true
        }
        return false
    }

    /** Lower-cased "type", falling back to "TYPE" when "type" is missing or blank. */
    @JvmStatic
    fun typeOf(server: JSONObject): String {
        val type = (server.opt("type") as? String)?.trim().orEmpty()
        if (type.isNotEmpty()) return type.lowercase()
        return (server.opt("TYPE") as? String)?.trim().orEmpty().lowercase()
    }

    /**
     * This assumes gigabytes remain, so x5 servers are never excluded as NO_GIGABYTES.
     */
    @JvmStatic
    fun offer(appServersJson: String): Offer = offer(appServersJson, gigabytesLeft = true)

    @JvmStatic
    fun offer(appServersJson: String, gigabytesLeft: Boolean): Offer {
        // Unparseable input yields an empty offer with no exclusions rather than throwing.
        val list = try {
            JSONArray(appServersJson)
        } catch (_: Throwable) {
            return Offer(emptyList(), emptyList())
        }
        val out = ArrayList<TypedXhttpProfile>()
        val excluded = ArrayList<Excluded>()
        // Insertion-ordered and de-duplicated by uid.
        val mobile = LinkedHashSet<String>()
        for (i in 0 until list.length()) {
            val server = list.optJSONObject(i) ?: continue
            // Non-xhttp entries are dropped without an exclusion record.
            if (!((server.opt("transport") as? String)?.trim() ?: "").equals("xhttp", ignoreCase = true)) {
                continue
            }
            val uid = TypedXhttpProfiles.uidOf(server)
            if (!entitled(server)) {
                excluded.add(Excluded(uid, Exclusion.NOT_ENTITLED))
                continue
            }
            val type = typeOf(server)
            // This runs before compilation, so an x5 server without gigabytes reports NO_GIGABYTES
            // even if it would be refused.
            if (type == "x5" && !gigabytesLeft) {
                excluded.add(Excluded(uid, Exclusion.NO_GIGABYTES))
                continue
            }
            when (val res = TypedXhttpProfiles.compileResult(server)) {
                is TypedXhttpProfiles.Result.Compiled -> {
                    out.add(res.profile)
                    if (type == "x5") mobile.add(res.profile.uid)
                }
                is TypedXhttpProfiles.Result.Refused ->
                    excluded.add(Excluded(res.uid, Exclusion.NOT_COMPILABLE))
            }
        }
        return Offer(out, excluded, mobile)
    }

    /** Stable reasoned diagnostic for a non-candidate. */
    @JvmStatic
    fun excludedMarker(excluded: Excluded): String =
        "AUTO_XHTTP_EXCLUDED uid=${excluded.uid} reason=${excluded.reason.marker}"
}
