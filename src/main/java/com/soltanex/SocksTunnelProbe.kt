/*
 * Probes an HTTPS endpoint by speaking SOCKS5 to a proxy on the loopback address, then running TLS
 * and one HTTP/1.1 request over the same socket. httpsRequest opens the socket and calls
 * negotiateSocks, which sends a greeting, an optional username/password exchange and a domain-name
 * CONNECT. The code then wraps the socket in TLS, checks the hostname and reads the start of the
 * response to get the status. A step that fails throws ProbeFailure carrying a stage name, and
 * httpsRequest turns it into a failed Result. Every outcome goes through remember, which stores it
 * in lastResult and logs it. A watchdog thread shares socketRef and done with the request path so
 * it can close a stalled probe.
 */
package com.soltanex

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Probe an HTTPS endpoint through the local SOCKS tunnel.
 *
 * The probe opens a TCP connection to the SOCKS port on the loopback address, performs a SOCKS5 handshake
 * (with username/password auth when both credentials are set) and a CONNECT to "host:443", starts TLS on the
 * tunneled socket, verifies the hostname, and then sends an HTTP/1.1 request whose status is checked against
 * the accepted range. It does not log credentials or full request headers.
 */
object SocksTunnelProbe {
    /**
     * ok is true only when the HTTP status falls in the accepted range; results built by failure()
     * always carry a null statusCode.
     */
    data class Result(
        val ok: Boolean,
        val stage: String,
        val statusCode: Int?,
        val elapsedMs: Long,
        val message: String,
    ) {
        /**
         * A null status prints as empty, e.g. "false stage=config status= elapsed=0ms
         * message=invalid SOCKS port: 0".
         */
        fun summary(): String = "$ok stage=$stage status=${statusCode ?: ""} elapsed=${elapsedMs}ms message=$message"
    }

    /**
     * Volatile so other threads see the latest result written by the probing thread; only remember
     * assigns it.
     */
    @Volatile
    var lastResult: Result? = null
        private set

    /**
     * Delegates with the session returned by MyVpnService.socksSessions.current().
     */
    fun httpsRequest(
        host: String,
        path: String,
        method: String = "GET",
        timeoutMs: Int = 5_000,
        readLimitBytes: Int = 16_384,
        acceptedStatus: IntRange = 200..299,
    ): Result = httpsRequest(MyVpnService.socksSessions.current(), host, path, method, timeoutMs, readLimitBytes, acceptedStatus)

    fun httpsRequest(
        session: SocksSession,
        host: String,
        path: String,
        method: String = "GET",
        timeoutMs: Int = 5_000,
        readLimitBytes: Int = 16_384,
        acceptedStatus: IntRange = 200..299,
    ): Result {
        // Timing starts before validation, so even a config failure reports an elapsed time.
        val started = System.currentTimeMillis()
        val port = session.port
        val username = session.username
        val password = session.password
        // A port of zero or below returns before any watchdog thread or socket is created.
        if (port <= 0) {
            return remember(failure("config", started, "invalid SOCKS port: $port"))
        }

        val socketRef = AtomicReference<Socket?>(null)
        val done = AtomicBoolean(false)
        // Closes the socket if the probe is still running well past its timeout.
        val watchdog = Thread {
            try {
                // Sleeps timeoutMs plus 2000 ms, e.g. 7000 ms for the default 5000; an interrupt
                // from the finally block ends the thread without closing anything.
                Thread.sleep(timeoutMs.toLong() + 2_000L)
            } catch (e: InterruptedException) {
                return@Thread
            }
            if (!done.get()) {
                // Closing from this thread makes a blocked read or write in the probe throw, which
                // the generic catch reports under stage "exception".
                try { socketRef.get()?.close() } catch (e: Exception) {}
            }
        }.apply {
            isDaemon = true
            name = "socks-probe-watchdog"
            start()
        }

        return try {
            Socket().use { socket ->
                socketRef.set(socket)
                // soTimeout bounds each blocking read during the SOCKS exchange; connect takes its
                // own timeout argument.
                socket.soTimeout = timeoutMs
                socket.connect(InetSocketAddress("127.0.0.1", port), timeoutMs)

                val rawInput = BufferedInputStream(socket.getInputStream())
                val rawOutput = BufferedOutputStream(socket.getOutputStream())
                // The target port is fixed at 443, and the host goes to the proxy as a domain name
                // rather than a resolved address.
                negotiateSocks(
                    input = rawInput,
                    output = rawOutput,
                    host = host,
                    port = 443,
                    user = username,
                    pass = password,
                )

                // autoClose true means closing tls also closes the tunneled socket; host and 443
                // are passed so the TLS layer knows the peer name.
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, host, 443, true) as SSLSocket
                tls.soTimeout = timeoutMs
                tls.useClientMode = true
                tls.startHandshake()
                // A plain SSLSocket handshake checks the certificate chain but not the hostname,
                // so the default verifier is applied to the session here.
                val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
                if (!verifier.verify(host, tls.session)) {
                    try { tls.close() } catch (e: Exception) {}
                    // return@use leaves the Socket block, closing the raw socket, and the finally
                    // block still runs.
                    return@use remember(failure("tls", started, "hostname verification failed for $host"))
                }
                tls.use {
                    // A path such as "health" becomes "/health".
                    val normalizedPath = if (path.startsWith("/")) path else "/$path"
                    val request = buildString {
                        append(method.uppercase(Locale.ROOT)).append(' ').append(normalizedPath).append(" HTTP/1.1\r\n")
                        append("Host: ").append(host).append("\r\n")
                        append("User-Agent: VPNR-Android-TunnelProbe\r\n")
                        append("Accept: */*\r\n")
                        // Asking the server to close after the response lets readUpTo end at EOF
                        // instead of waiting for a timeout.
                        append("Connection: close\r\n\r\n")
                    }
                    val output = BufferedOutputStream(tls.outputStream)
                    output.write(request.toByteArray(Charsets.US_ASCII))
                    output.flush()

                    // Only the first readLimitBytes bytes are kept; the status line needs just the
                    // start.
                    val response = readUpTo(tls.inputStream, readLimitBytes)
                    // ISO-8859-1 maps every byte to one character, so body bytes cannot disturb
                    // decoding of the status line.
                    val text = response.toString(Charsets.ISO_8859_1)
                    val status = parseStatusLine(text)
                    // A status outside acceptedStatus still gives stage "http", with ok false.
                    val ok = status != null && status in acceptedStatus
                    val message = if (status == null) {
                        "missing HTTP status, bytes=${response.size}"
                    } else {
                        "HTTP $status, bytes=${response.size}"
                    }
                    remember(Result(ok, "http", status, elapsed(started), message))
                }
            }
        } catch (failure: ProbeFailure) {
            // Keeps the stage of the failed step, e.g. "socks_auth", in the Result.
            remember(this.failure(failure.stageName, started, failure.message ?: failure.javaClass.simpleName))
        } catch (e: Exception) {
            // Timeouts, I/O errors and TLS handshake errors all end up here under stage
            // "exception".
            remember(this.failure("exception", started, "${e.javaClass.simpleName}: ${e.message ?: "no message"}"))
        } finally {
            // done is set before the interrupt, so a watchdog that wakes anyway leaves the socket
            // open.
            done.set(true)
            watchdog.interrupt()
        }
    }

    /**
     * Exposes the private negotiation for any input stream and buffered output.
     */
    internal fun negotiate(
        input: InputStream,
        output: BufferedOutputStream,
        host: String,
        port: Int,
        user: String,
        pass: String,
    ) {
        negotiateSocks(input, output, host, port, user, pass)
    }

    private fun negotiateSocks(
        input: InputStream,
        output: BufferedOutputStream,
        host: String,
        port: Int,
        user: String,
        pass: String,
    ) {
        // Auth is offered only when both values are non-empty; otherwise the greeting lists only
        // the no-auth method.
        val useAuth = user.isNotEmpty() && pass.isNotEmpty()
        output.write(buildGreeting(useAuth))
        output.flush()

        // Both greeting bytes are read before either is checked.
        val version = readByte(input, "socks_greeting")
        val selectedMethod = readByte(input, "socks_greeting")
        if (version != 0x05) throw ProbeFailure("socks_greeting", "unexpected SOCKS version $version")
        if (selectedMethod == 0xFF) throw ProbeFailure("socks_greeting", "SOCKS server rejected auth methods")
        // Method 0x02 means username/password; the sub-negotiation reply must be version 0x01 with
        // status 0x00.
        if (selectedMethod == 0x02) {
            output.write(buildAuthRequest(user, pass))
            output.flush()
            val authVersion = readByte(input, "socks_auth")
            val authStatus = readByte(input, "socks_auth")
            if (authVersion != 0x01 || !isAuthSuccess(authStatus)) {
                throw ProbeFailure("socks_auth", "SOCKS auth failed: version=$authVersion status=$authStatus")
            }
        } else if (selectedMethod != 0x00) {
            throw ProbeFailure("socks_greeting", "unsupported SOCKS auth method $selectedMethod")
        }

        output.write(buildConnectRequest(host, port))
        output.flush()
        // The reply is VER, REP, RSV and ATYP, then the bound address and port, all read before
        // REP is judged.
        val replyVersion = readByte(input, "socks_connect")
        val replyCode = readByte(input, "socks_connect")
        readByte(input, "socks_connect") // reserved
        val atyp = readByte(input, "socks_connect")
        if (replyVersion != 0x05) throw ProbeFailure("socks_connect", "unexpected reply version $replyVersion")
        // The bound address length depends on ATYP: 4 bytes for IPv4, a length byte plus that many
        // bytes for a domain, 16 bytes for IPv6.
        when (atyp) {
            0x01 -> readFully(input, 4, "socks_connect")
            0x03 -> readFully(input, readByte(input, "socks_connect"), "socks_connect")
            0x04 -> readFully(input, 16, "socks_connect")
            else -> throw ProbeFailure("socks_connect", "unknown address type $atyp")
        }
        // Two-byte bound port, consumed so the stream is left at the start of tunneled data.
        readFully(input, 2, "socks_connect")
        if (!isConnectSuccess(replyCode)) {
            throw ProbeFailure("socks_connect", socksReplyDescription(replyCode))
        }
    }

    /**
     * Version 5, the method count, then the methods: no-auth, plus username/password when
     * credentials are present.
     */
    fun buildGreeting(hasCredentials: Boolean): ByteArray = if (hasCredentials) {
        byteArrayOf(0x05, 0x02, 0x00, 0x02)
    } else {
        byteArrayOf(0x05, 0x01, 0x00)
    }

    fun buildAuthRequest(user: String, pass: String): ByteArray {
        val userBytes = user.toByteArray(Charsets.UTF_8)
        val passBytes = pass.toByteArray(Charsets.UTF_8)
        // Each length must fit in one byte.
        if (userBytes.size > 255 || passBytes.size > 255) {
            throw ProbeFailure("socks_auth", "SOCKS credentials are too long")
        }
        // For example, user "ab" and pass "xyz" give 01 02 61 62 03 78 79 7A.
        return byteArrayOf(0x01, userBytes.size.toByte()) +
            userBytes +
            byteArrayOf(passBytes.size.toByte()) +
            passBytes
    }

    fun buildConnectRequest(host: String, port: Int): ByteArray {
        val hostBytes = host.toByteArray(Charsets.UTF_8)
        if (hostBytes.isEmpty() || hostBytes.size > 255) {
            throw ProbeFailure("socks_connect", "host length must be 1..255 bytes")
        }
        if (port !in 1..65535) {
            throw ProbeFailure("socks_connect", "invalid target port $port")
        }
        // CONNECT with ATYP 0x03 (domain name); the port is big-endian, so 443 becomes 0x01 0xBB.
        return byteArrayOf(0x05, 0x01, 0x00, 0x03, hostBytes.size.toByte()) +
            hostBytes +
            byteArrayOf((port shr 8).toByte(), port.toByte())
    }

    fun parseStatusLine(response: String): Int? {
        // lineSequence splits on both "\n" and "\r\n", and trim removes any leftover whitespace.
        val firstLine = response.lineSequence().firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith("HTTP/")) return null
        // "HTTP/1.1 204 No Content" splits into "HTTP/1.1", "204", ..., giving 204; a non-numeric
        // second token gives null.
        return Regex("\\s+").split(firstLine).getOrNull(1)?.toIntOrNull()
    }

    fun isAuthSuccess(status: Int): Boolean = status == 0x00

    fun isConnectSuccess(replyCode: Int): Boolean = replyCode == 0x00

    fun socksReplyDescription(replyCode: Int): String = when (replyCode) {
        0x01 -> "SOCKS general failure"
        0x02 -> "SOCKS connection not allowed"
        0x03 -> "SOCKS network unreachable"
        0x04 -> "SOCKS host unreachable"
        0x05 -> "SOCKS connection refused"
        0x06 -> "SOCKS TTL expired"
        0x07 -> "SOCKS command not supported"
        0x08 -> "SOCKS address type not supported"
        else -> "SOCKS connect failed with code $replyCode"
    }

    /**
     * read returns -1 at EOF; the mask keeps the result in 0..255.
     */
    private fun readByte(input: InputStream, stage: String): Int {
        val value = input.read()
        if (value < 0) throw ProbeFailure(stage, "unexpected EOF")
        return value and 0xFF
    }

    /**
     * Loops because read may return fewer bytes than requested.
     */
    private fun readFully(input: InputStream, size: Int, stage: String): ByteArray {
        val data = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(data, offset, size - offset)
            if (read < 0) throw ProbeFailure(stage, "unexpected EOF")
            offset += read
        }
        return data
    }

    private fun readUpTo(input: InputStream, limitBytes: Int): ByteArray {
        // The limit is at least 1, and the initial buffer is capped at 8 KiB.
        val limit = limitBytes.coerceAtLeast(1)
        val output = ByteArrayOutputStream(minOf(limit, 8 * 1024))
        val chunk = ByteArray(4096)
        try {
            while (output.size() < limit) {
                val wanted = minOf(chunk.size, limit - output.size())
                val read = input.read(chunk, 0, wanted)
                if (read < 0) break
                output.write(chunk, 0, read)
            }
        } catch (e: SocketTimeoutException) {
            if (output.size() == 0) throw e
        }
        return output.toByteArray()
    }

    private fun failure(stage: String, started: Long, message: String): Result =
        Result(ok = false, stage = stage, statusCode = null, elapsedMs = elapsed(started), message = message)

    private fun elapsed(started: Long): Long = System.currentTimeMillis() - started

    /**
     * Successful results are logged at info level and failures at warning level.
     */
    private fun remember(result: Result): Result {
        lastResult = result
        if (result.ok) {
            VpnLogger.i("TunnelProbe: ${result.summary()}")
        } else {
            VpnLogger.w("TunnelProbe: ${result.summary()}")
        }
        return result
    }

    /**
     * Carries the stage name to the catch block in httpsRequest.
     */
    private class ProbeFailure(val stageName: String, message: String) : Exception(message)
}
