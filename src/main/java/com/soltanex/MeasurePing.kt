/*
 * Returns measureTcpPing's result for the server's host and port, passing the fixed value 2000.
 */
package com.soltanex

internal suspend fun MainActivity.measurePing(server: ServerInfo): Long =
    measureTcpPing(server.host, server.port, 2000)
