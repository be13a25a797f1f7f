/*
 * Tests SocksTunnelProbe against a local SOCKS5 peer that serves one connection. negotiate
 * completes with and without username and password, and sends the target host and port, which the
 * peer records. httpsRequest reports a refused CONNECT as a failure at the socks_connect stage.
 * parseStatusLine reads an HTTP status code and gives null for a line that is not HTTP.
 */
package com.soltanex

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocksTunnelProbeTest {

    /** A one-connection SOCKS5 peer (RFC 1928/1929); records "user:pass host:port" and answers CONNECT with [reply]. */
    private fun peer(user: String, pass: String, reply: Int, seen: MutableList<String>): ServerSocket {
        // Port 0 takes any free port, so callers read localPort. The backlog of 1 and the loopback
        // bind fit a single local client.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        Thread {
            server.accept().use { s ->
                val inp = DataInputStream(s.getInputStream())
                val out = s.getOutputStream()
                // The greeting must carry version 5. A failed check throws inside the thread, and
                // use then closes the socket without a reply.
                check(inp.read() == 5)
                val methods = ByteArray(inp.read()).also { inp.readFully(it) }
                val auth = user.isNotEmpty()
                // Chooses method 2 (username/password) when credentials are expected and offered,
                // and 0 (no auth) when none are expected and it is offered. Otherwise it answers
                // 0xFF, meaning no acceptable method.
                out.write(byteArrayOf(5, (if (auth && 2.toByte() in methods) 2 else if (!auth && 0.toByte() in methods) 0 else 0xFF).toByte()))
                var cred = ""
                if (auth) {
                    // Version 1 of the username/password exchange. The status is 0 only when both
                    // values match exactly.
                    check(inp.read() == 1)
                    val u = String(ByteArray(inp.read()).also { inp.readFully(it) })
                    val p = String(ByteArray(inp.read()).also { inp.readFully(it) })
                    cred = "$u:$p"
                    out.write(byteArrayOf(1, if (u == user && p == pass) 0 else 1))
                }
                val head = ByteArray(4).also { inp.readFully(it) }
                // Expects version 5, command 1 (CONNECT) and address type 3 (domain name); head[2]
                // is the reserved byte.
                check(head[0] == 5.toByte() && head[1] == 1.toByte() && head[3] == 3.toByte())
                val host = String(ByteArray(inp.read()).also { inp.readFully(it) })
                // The port is two bytes, big-endian, as readUnsignedShort reads them.
                val port = inp.readUnsignedShort()
                // cred stays empty without auth, so that entry begins with a space, as the
                // expected list shows.
                seen += "$cred $host:$port"
                // Answers with the given reply code and an IPv4 bound address and port.
                out.write(byteArrayOf(5, reply.toByte(), 0, 1, 127, 0, 0, 1, 0x1F, 0x10))
                out.flush()
            }
        }.apply { isDaemon = true; start() }
        return server
    }

    private fun handshake(port: Int, user: String, pass: String) = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 3000
        SocksTunnelProbe.negotiate(s.getInputStream(), BufferedOutputStream(s.getOutputStream()), "api.example", 443, user, pass)
    }

    @Test
    fun handshakeReachesConnectWithAndWithoutCredentials() {
        val seen = mutableListOf<String>()
        peer("u1", "secret", 0, seen).use { handshake(it.localPort, "u1", "secret") }
        peer("", "", 0, seen).use { handshake(it.localPort, "", "") }
        // Entries follow the order of the calls, with the authenticated handshake first.
        assertEquals(listOf("u1:secret api.example:443", " api.example:443"), seen)
    }

    @Test
    fun refusedConnectFailsAtSocksConnect() {
        val seen = mutableListOf<String>()
        // Reply code 5 is "connection refused" in SOCKS5.
        val result = peer("u1", "secret", 5, seen).use {
            SocksTunnelProbe.httpsRequest(SocksSession(1, it.localPort, "u1", "secret"), "api.example", "/generate_204", timeoutMs = 3000)
        }
        assertFalse(result.ok)
        assertEquals("socks_connect", result.stage)
        assertEquals("SOCKS connection refused", result.message)
    }

    @Test
    fun parseStatusLineReadsTheCode() {
        assertEquals(204, SocksTunnelProbe.parseStatusLine("HTTP/1.1 204 No Content\r\nServer: x\r\n\r\n"))
        assertEquals(404, SocksTunnelProbe.parseStatusLine("HTTP/1.1 404 Not Found\r\n"))
        // A line that is not an HTTP status line gives null instead of a code.
        assertNull(SocksTunnelProbe.parseStatusLine("SSH-2.0-OpenSSH\r\n"))
    }
}
