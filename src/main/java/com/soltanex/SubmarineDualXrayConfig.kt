/*
 * Renders an Xray client config as a JSON string from a dual profile. The VLESS outbound sends
 * uploads over XHTTP packet-up with TLS to the upload route. Its extra settings nest
 * downloadSettings, which points the download leg at the download route on the same path. A
 * loopback SOCKS inbound with password auth feeds the proxy. Routing sends SOCKS port-53 traffic
 * to the dns outbound, the built-in DNS client's queries through the proxy and whitelisted domains
 * direct. Anything unmatched takes the first outbound, the proxy.
 */
package com.soltanex

import org.json.JSONArray
import org.json.JSONObject

/**
 * The lower bound subtracts an integer quarter: 640 gives "480-640", 641 gives "481-641".
 */
internal object SubmarineDualXrayConfig {
    // Padding range from 3/4 of the budget up to the full budget.
    @JvmStatic
    fun uplinkPadRange(upperBytes: Int): String = "${upperBytes - upperBytes / 4}-$upperBytes"

    /**
     * Delegates to the full overload with SubmarineXhttpTunings.DEFAULT.
     */
    @JvmStatic
    fun render(
        profile: SubmarineRuntimeProfile.Dual,
        socksPort: Int,
        socksUser: String,
        socksPass: String,
        uuid: String,
        whitelist: Set<String>,
        obfs: SubmarineObfsSpec
    ): String = render(
        profile, socksPort, socksUser, socksPass, uuid, whitelist, obfs,
        SubmarineXhttpTunings.DEFAULT
    )

    /**
     * Both require checks throw IllegalArgumentException before any JSON is built.
     */
    @JvmStatic
    fun render(
        profile: SubmarineRuntimeProfile.Dual,
        socksPort: Int,
        socksUser: String,
        socksPass: String,
        uuid: String,
        whitelist: Set<String>,
        obfs: SubmarineObfsSpec,
        tuning: SubmarineXhttpTuning
    ): String {
        require(socksPort in 1..65535)
        // Only tunings produced by resolve() are accepted.
        require(tuning == SubmarineXhttpTunings.resolve(
            tuning.postIntervalMs, tuning.xudpConcurrency, true)) {
            "Unsupported Submarine XHTTP tuning"
        }
        val d = profile.config

        // The download leg uses the download route for address, SNI and host. Its extra carries
        // only obfs and xmux, with no post interval, padding or nested settings.
        val downSettings = JSONObject()
            .put("address", d.download.ip).put("port", d.download.port).put("network", "xhttp")
            .put("security", "tls").put("tlsSettings", renderTls(d.download))
            .put(
                "xhttpSettings", JSONObject()
                    .put("host", d.download.host).put("path", d.path)
                    .put("mode", "packet-up").put("extra", renderExtra(obfs, d))
            )

        // The post interval comes from the tuning, not from d. Padding is added only when
        // uplinkPad is set. Nesting downSettings here puts the download leg on the second route.
        val uplinkExtra = renderExtra(obfs, d).put("scMinPostsIntervalMs", tuning.postIntervalMs).apply {
            if (d.uplinkPad) put("xPaddingBytes", uplinkPadRange(d.uplinkPadBytes))
        }.put("downloadSettings", downSettings)

        // Listens on loopback only, with UDP enabled; the first routing rule refers to the
        // socks-in tag.
        val socksInbound = JSONObject()
            .put("listen", "127.0.0.1").put("port", socksPort).put("protocol", "socks")
            .put(
                "settings", JSONObject().put("auth", "password")
                    .put(
                        "accounts",
                        JSONArray().put(JSONObject().put("user", socksUser).put("pass", socksPass))
                    )
                    .put("udp", true)
            )
            .put("tag", "socks-in")

        // The routing rules target the direct and dns-out tags.
        val direct = JSONObject().put("protocol", "freedom").put("tag", "direct")
        val dns = JSONObject().put("protocol", "dns").put("tag", "dns-out")

        // Uploads reach the upload route's IP. UseIP makes Xray resolve names through its DNS
        // section before dialing.
        val proxy = JSONObject()
            .put("protocol", "vless")
            .put(
                "settings", JSONObject()
                    .put(
                        "vnext",
                        JSONArray().put(
                            JSONObject()
                                .put("address", d.upload.ip)
                                .put("port", d.upload.port)
                                .put(
                                    "users",
                                    JSONArray().put(
                                        JSONObject().put("id", uuid).put("encryption", "none")
                                    )
                                )
                        )
                    )
            )
            .put(
                "streamSettings", JSONObject()
                    .put("network", "xhttp").put("security", "tls")
                    .put("tlsSettings", renderTls(d.upload))
                    .put(
                        "xhttpSettings", JSONObject()
                            .put("host", d.upload.host).put("path", d.path)
                            .put("mode", "packet-up").put("extra", uplinkExtra)
                    )
                    .put("sockopt", JSONObject().put("domainStrategy", "UseIP"))
            )
            // concurrency -1 disables TCP multiplexing; UDP still goes through XUDP.
            .put(
                "mux",
                JSONObject().put("enabled", true).put("concurrency", -1)
                    .put("xudpConcurrency", tuning.xudpConcurrency).put("xudpProxyUDP443", "allow")
            )
            .put("tag", "proxy")

        // Port 53 from the SOCKS inbound goes to dns-out, internal DNS goes through the proxy,
        // whitelisted domains go direct.
        val routing = JSONObject()
            .put("domainStrategy", "AsIs")
            .put(
                "rules", JSONArray()
                    .put(
                        JSONObject().put("type", "field")
                            .put("inboundTag", JSONArray().put("socks-in"))
                            .put("port", 53).put("network", "udp,tcp").put("outboundTag", "dns-out")
                    )
                    .put(
                        JSONObject().put("type", "field")
                            .put("inboundTag", JSONArray().put("dns-internal"))
                            .put("outboundTag", "proxy")
                    )
                    .put(
                        JSONObject()
                            .put("type", "field")
                            .put(
                                "domain",
                                JSONArray(
                                    whitelist.toSortedSet()
                                )
                            )
                            .put("outboundTag", "direct")
                    )
            )

        // Listing the proxy first makes it the default outbound. The dns-internal tag is what the
        // second routing rule matches. UseIPv4 keeps resolved addresses IPv4.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "info"))
            .put("inbounds", JSONArray().put(socksInbound))
            .put("outbounds", JSONArray().put(proxy).put(direct).put(dns))
            .put(
                "dns", JSONObject()
                    .put("servers", JSONArray().put("8.8.8.8").put("1.1.1.1"))
                    .put("queryStrategy", "UseIPv4")
                    .put("tag", "dns-internal")
            )
            .put("routing", routing)
            .toString()
    }

    /**
     * Both legs share h2-only ALPN and the chrome fingerprint, differing only in SNI.
     */
    private fun renderTls(route: SubmarineDualRoute): JSONObject = JSONObject()
        .put("serverName", route.sni)
        .put("alpn", JSONArray().put("h2"))
        .put("fingerprint", "chrome")

    /**
     * Starts from the obfs spec's JSON and adds the xmux object, parsed back from its canonical
     * string, only when the profile has one.
     */
    private fun renderExtra(obfs: SubmarineObfsSpec, d: SubmarineDualConfig): JSONObject =
        obfs.toJsonObject().apply {
            d.xmux?.let { put("xmux", JSONObject(it)) }
        }
}
