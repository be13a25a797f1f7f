package com.soltanex

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLParameters

object ProtectedApiPolicy {
    const val MAX_PATH_BYTES = 8 * 1024
    const val MAX_HEADER_BYTES = 64 * 1024
    const val MAX_UPLOAD_BYTES = 5 * 1024 * 1024
    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    private const val API_PREFIX = "/api/"
    const val FILE_LIKE_SUFFIX = ".json"

    // Maps a bare /api/ path to its object path (with FILE_LIKE_SUFFIX, query
    // kept). A path whose last segment already has a dot passes through as is;
    // anything else has no object and yields null.
    @JvmStatic
    fun selectelObjectPath(path: String): String? {
        // A worked case: "/api/users?x=1" becomes "/api/users.json?x=1"; the query is split off
        // first so the suffix goes before it.
        val queryAt = path.indexOf('?')
        val pathOnly = if (queryAt < 0) path else path.substring(0, queryAt)
        val query = if (queryAt < 0) "" else path.substring(queryAt)
        // A path ending in '/' names a directory rather than an object, so it has no object path.
        if (!pathOnly.startsWith('/') || pathOnly.endsWith('/')) return null
        val last = pathOnly.substring(pathOnly.lastIndexOf('/') + 1)
        if (last.isEmpty()) return null
        // Returned with its query intact, since it already carries an extension.
        if (last.contains('.')) return path
        // Only bare /api/ paths get the suffix; any other extensionless path maps to nothing.
        if (!pathOnly.startsWith(API_PREFIX)) return null
        return pathOnly + FILE_LIKE_SUFFIX + query
    }

    @JvmStatic
    fun hasSelectelObject(path: String): Boolean = selectelObjectPath(path) != null

    // True when the route goes through the CDN edge, either because it is
    // flagged as such or because its TLS host is the CDN host.
    @JvmStatic
    fun isCdnEdge(route: ProtectedApiRoute): Boolean =
        route.cdnEdge || route.tlsHost == "api-edge.example"

    // A CDN/proxy gateway failure, as opposed to an application status.
    @JvmStatic
    fun isGatewayFailure(code: Int): Boolean =
        code == 502 || code == 503 || code == 504 || code in 520..530

    // True for a 2xx response or an application refusal.
    @JvmStatic
    fun directMayFollowEdge(code: Int): Boolean =
        code in 200..299 || ApiEdgeConfig.isRefusal(code)

    // Marker only -- no URL, path, hwid or response bytes.
    @JvmStatic
    fun edgeRouteMarker(label: String): String = "API_ROUTE label=$label edge=1 dns=0"

    // Turns on HTTPS host-name verification and sends tlsHost as SNI, so the
    // server certificate has to match that host.
    @JvmStatic
    fun strictTls(parameters: SSLParameters, tlsHost: String): SSLParameters {
        parameters.endpointIdentificationAlgorithm = "HTTPS"
        parameters.serverNames = listOf(SNIHostName(tlsHost))
        return parameters
    }

    // The edge path for a request: the mapped object path when there is one,
    // otherwise the path unchanged.
    @JvmStatic
    fun edgeWirePath(path: String): String = selectelObjectPath(path) ?: path

    // Whether this route may be used for the given path at all. A CDN edge
    // can only serve a path that maps to an object.
    @JvmStatic
    fun routeServesPath(route: ProtectedApiRoute, path: String): Boolean =
        !isCdnEdge(route) || hasSelectelObject(path)

    // The request target that actually crosses the wire for this route.
    @JvmStatic
    fun wirePath(route: ProtectedApiRoute, path: String): String =
        if (isCdnEdge(route)) selectelObjectPath(path) ?: path else path

    @JvmStatic
    fun isValidPath(path: String): Boolean {
        if (!path.startsWith('/') || path.length > MAX_PATH_BYTES) return false
        // Printable ASCII without space or '#', so the character count checked above equals the
        // byte count.
        return path.all { ch -> ch.code in 0x21..0x7e && ch != '#' }
    }

    @JvmStatic
    fun validate(route: ProtectedApiRoute, request: ProtectedApiRequest) {
        require(request.method == "GET" || request.method == "POST") { "unsupported method" }
        require(isValidPath(request.path)) { "invalid path" }
        require(request.hwid.length <= 512 &&
            request.hwid.all { it.isLetterOrDigit() || it in "._:-" }) { "invalid hwid" }
        require(request.contentType.length in 1..256 &&
            request.contentType.all { it.code in 0x20..0x7e }) { "invalid content type" }
        requireHost(route.tlsHost, "TLS host")
        requireHost(route.dialHost, "dial host")
        if (isCdnEdge(route)) {
            // An edge route dials a literal IPv4 address and must not resolve on the physical
            // network.
            require(ApiEdgeConfig.isStrictIpv4(route.dialHost) && !route.resolveOnPhysicalNetwork) {
                "edge dial host must be numeric"
            }
            require(ApiEdgeConfig.isTechDomain(route.tlsHost)) { "edge TLS host must be a tech domain" }
        }
        require(request.body.size <= MAX_UPLOAD_BYTES) { "request body too large" }
        // Only POST may carry a body; a GET must send none.
        require(request.method == "POST" || request.body.isEmpty()) { "GET body is forbidden" }
        // At most the two named headers; a Map cannot repeat a name. Values must be 1..2048
        // printable ASCII with no spaces.
        require(request.headers.size <= 2 && request.headers.all { (name, value) ->
            name in setOf("X-App-Session", "X-Tenant") && value.length in 1..2048 &&
                value.all { ch -> ch.code in 0x21..0x7e }
        }) { "invalid account headers" }
    }

    private fun requireHost(value: String, label: String) {
        // Needs 1..253 characters of letters, digits, dots or hyphens, starting and ending
        // alphanumeric, with no empty label.
        require(value.length in 1..253 && value.first().isLetterOrDigit() &&
            value.last().isLetterOrDigit() && ".." !in value &&
            value.all { it.isLetterOrDigit() || it == '.' || it == '-' }) { "invalid $label" }
    }
}
