package com.soltanex

import android.content.Context
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Carries a protected API call inside our own active tunnel through the service's SOCKS5
 * loopback. The shared TLS/HTTP exchange lives in [AndroidProtectedApiTransport].
 *
 * FAIL-CLOSED: any failure to open the tunnel leg (no session / connect / SOCKS negotiation)
 * closes the socket and throws.
 */
class OwnTunnelApiTransport(context: Context) : ProtectedApiTransport {

    private val exchange = AndroidProtectedApiTransport(context)

    override fun execute(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse {
        // CDN edges are never tunnel-carried.
        if (ProtectedApiPolicy.isCdnEdge(route)) {
            // Checked before the session lookup, so a CDN route fails the same way whether the
            // tunnel is up or not.
            throw IOException("cdn edge never rides the tunnel")
        }
        val session = MyVpnService.socksSessions.current()
        if (!session.valid) {
            // Thrown before any socket exists, so nothing needs closing here.
            throw IOException("own tunnel SOCKS unavailable")
        }
        VpnLogger.i("API_ROUTE label=${route.label} via=own_tunnel")

        val socket = Socket()
        try {
            // One 6 s timeout covers the connect and every read, including the SOCKS handshake.
            socket.soTimeout = TUNNEL_TIMEOUT_MS
            socket.connect(InetSocketAddress(LOOPBACK, session.port), TUNNEL_TIMEOUT_MS)
            // The SOCKS5 CONNECT targets the route's TLS host on port 443 (the override base when set).
            val (host, port) = AndroidProtectedApiTransport.overrideHostPort() ?: (route.tlsHost to 443)
            SocksTunnelProbe.negotiate(
                socket.getInputStream(), BufferedOutputStream(socket.getOutputStream()),
                host, port, session.username, session.password
            )
        } catch (e: Exception) {
            // Fail-closed: the tunnel leg did not open.
            try { socket.close() } catch (ignore: Exception) {}
            // Rethrown unchanged so callers see the original connect or SOCKS error.
            throw e
        }
        // From here the open socket passes to exchangeOver; this method no longer closes it.
        return exchange.exchangeOver(route, request, socket)
    }

    private companion object {
        const val LOOPBACK = "127.0.0.1"
        const val TUNNEL_TIMEOUT_MS = 6000
    }
}
