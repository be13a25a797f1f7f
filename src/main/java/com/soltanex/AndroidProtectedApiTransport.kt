package com.soltanex

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.system.ErrnoException
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The app's transport for [ProtectedApiClient] routes: dials the route (bound to the physical
 * network unless a foreign VPN owns the default route), speaks TLS with the route's TLS host as
 * SNI and one HTTP/1.1 request, and parses the answer with [HttpWire].
 *
 * When [BuildConfig.API_OVERRIDE] holds a base URL, every dial (of this transport and of
 * [overrideUrl]'s callers) goes to that base instead, with the same path and query.
 */
class AndroidProtectedApiTransport(context: Context) : ProtectedApiTransport, ApiNetworkModeAware {

    private val app = context.applicationContext ?: context

    override fun networkMode(): ApiNetworkMode = ApiNetworkModeDetector.detect(app)

    /** Key of the physical network API calls leave by, e.g. "wifi:433791697"; null when none. */
    fun physicalNetworkKey(): String? {
        val network = physicalNetwork() ?: return null
        val caps = connectivity()?.getNetworkCapabilities(network)
        val kind = when {
            caps == null -> "net"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
            else -> "net"
        }
        return "$kind:${network.networkHandle}"
    }

    override fun execute(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse {
        ProtectedApiPolicy.validate(route, request)
        val mode = networkMode()
        val routeMode = ApiNetworkModePolicy.routeMode(mode)
        val eperm = EpermReselectBudget()
        var physical = if (routeMode == ApiRouteMode.PHYSICAL_BIND) physicalNetwork() else null
        val target = overrideHostPort()
        var socket: Socket
        while (true) {
            socket = Socket()
            try {
                physical?.bindSocket(socket)
                val address = when {
                    target != null -> InetSocketAddress(target.first, target.second)
                    // Resolved through the physical network's DNS, so a foreign VPN's resolver is not asked.
                    physical != null && route.resolveOnPhysicalNetwork -> InetSocketAddress(physical.getByName(route.dialHost), 443)
                    else -> InetSocketAddress(route.dialHost, 443)
                }
                socket.connect(address, CONNECT_TIMEOUT_MS)
                break
            } catch (e: Exception) {
                runCatching { socket.close() }
                // A connect refused with EPERM excludes its network; the next ranked one is dialled once.
                val refused = physical?.networkHandle?.takeIf { isEperm(e) }
                val next = if (refused != null && eperm.onEperm(refused)) physicalNetwork(eperm.excluded()) else null
                // Nothing left the device, so a POST may still try the next route.
                physical = next ?: throw ApiRequestNotSentException(e)
            }
        }
        ApiPathCapture.record(
            ApiPathIdentity(mode, routeMode, route.label, route.tlsHost, route.dialHost,
                ProtectedApiPolicy.wirePath(route, request.path), physical?.networkHandle ?: 0L)
        )
        VpnLogger.i(ApiNetworkModePolicy.marker(mode, routeMode, route.label))
        return exchangeOver(route, request, socket)
    }

    /**
     * TLS (unless the override base is plain http) and one HTTP/1.1 exchange over a connected
     * [socket], which is closed afterwards. Also used by [OwnTunnelApiTransport].
     */
    fun exchangeOver(route: ProtectedApiRoute, request: ProtectedApiRequest, socket: Socket): ProtectedApiResponse {
        val trace = ApiUploadTrace.forRequest(route.label, request)
        try {
            ProtectedApiPolicy.validate(route, request)
            socket.soTimeout = if (request.body.size >= LARGE_BODY_BYTES) LARGE_READ_TIMEOUT_MS else READ_TIMEOUT_MS
            val base = overrideBase()
            trace?.phase = ApiUploadTrace.Phase.TLS
            val wire = if (base != null && base.scheme == "http") socket else handshake(socket, base?.host ?: route.tlsHost, base == null)
            trace?.phase = ApiUploadTrace.Phase.WRITE
            val out = wire.getOutputStream()
            out.write(head(route, request).toByteArray(Charsets.ISO_8859_1))
            // A traced upload that makes no progress for the read timeout closes the socket, ending the leg.
            if (request.method == "POST") UploadBodyWriter.write(out, request.body, trace, socket.soTimeout.toLong()) { runCatching { socket.close() } }
            out.flush()
            trace?.phase = ApiUploadTrace.Phase.READ
            val response = HttpWire.parse(readAll(wire.getInputStream()), route)
            trace?.let { VpnLogger.i(it.marker(code = response.code)) }
            return response
        } catch (e: Exception) {
            trace?.let { VpnLogger.w(it.marker(error = e)) }
            throw e
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun handshake(socket: Socket, tlsHost: String, strict: Boolean): Socket {
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket(socket, tlsHost, 443, true) as SSLSocket
        try {
            if (strict) tls.sslParameters = ProtectedApiPolicy.strictTls(tls.sslParameters, tlsHost)
            tls.startHandshake()
        } catch (e: Exception) {
            runCatching { tls.close() }
            throw ApiRequestNotSentException(e)
        }
        return tls
    }

    private fun head(route: ProtectedApiRoute, request: ProtectedApiRequest): String = buildString {
        append(request.method).append(' ').append(ProtectedApiPolicy.wirePath(route, request.path)).append(" HTTP/1.1\r\n")
        append("Host: ").append(route.tlsHost).append("\r\n")
        append("User-Agent: ").append(ApiUserAgent.of(TenantManager.currentCached, versionCode())).append("\r\n")
        append("Accept: */*\r\n")
        append("Accept-Encoding: ").append(if (request.acceptGzip) "gzip" else "identity").append("\r\n")
        if (request.hwid.isNotEmpty()) append("X-HWID: ").append(request.hwid).append("\r\n")
        request.headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
        if (request.method == "POST") {
            append("Content-Type: ").append(request.contentType).append("\r\n")
            append("Content-Length: ").append(request.body.size).append("\r\n")
        }
        append("Connection: close\r\n\r\n")
    }

    private fun readAll(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            if (out.size() > MAX_RAW_BYTES) throw IOException("HTTP response too large")
        }
        return out.toByteArray()
    }

    private fun versionCode(): Int = runCatching {
        @Suppress("DEPRECATION")
        app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    }.getOrDefault(0)

    private fun connectivity(): ConnectivityManager? =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * The physical network ranked first by [PhysicalSelectionPolicy] (active, held by the service's
     * network callback, validated), skipping [excluded] ids.
     */
    private fun physicalNetwork(excluded: Set<Long> = emptySet()): Network? = runCatching {
        val cm = connectivity() ?: return null
        val active = cm.activeNetwork
        val known = (cm.allNetworks.toList() + listOfNotNull(active)).distinct()
            .mapNotNull { n -> MyVpnService.physicalInfo(cm, n)?.let { n to it.copy(active = n == active) } }
        val pick = PhysicalSelectionPolicy.select(known.map { it.second }, MyVpnService.ownedPhysicalId(), excluded)
        known.firstOrNull { it.second == pick }?.first
    }.getOrNull()

    private fun isEperm(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.any { (it as? ErrnoException)?.errno == OsConstants.EPERM }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 15_000
        private const val LARGE_READ_TIMEOUT_MS = 60_000
        private const val LARGE_BODY_BYTES = 64 * 1024
        private const val MAX_RAW_BYTES = ProtectedApiPolicy.MAX_HEADER_BYTES + ProtectedApiPolicy.MAX_RESPONSE_BYTES + 64 * 1024

        private fun overrideBase(): URI? =
            BuildConfig.API_OVERRIDE.trim().takeIf { it.isNotEmpty() }?.let { URI(it.trimEnd('/')) }

        private fun defaultPort(base: URI) = if (base.scheme == "http") 80 else 443

        /** Host and port every dial goes to while the override is set (the tunnel's SOCKS target too). */
        @JvmStatic
        fun overrideHostPort(): Pair<String, Int>? =
            overrideBase()?.let { it.host to (it.port.takeIf { p -> p > 0 } ?: defaultPort(it)) }

        /** [url] with its scheme, host and port replaced by the override base; unchanged when unset. */
        @JvmStatic
        fun overrideUrl(url: String): String {
            val base = overrideBase() ?: return url
            val uri = URI(url)
            return base.toString() + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
        }
    }
}
