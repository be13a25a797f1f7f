/*
 * Forwards both ports and the restart flag, unchanged and in order, to the receiver's
 * startHevSocks5Tunnel.
 */
package com.soltanex

private class CascadeHevStart(private val receiver: MyVpnService) : (Long, Long, Boolean) -> Unit {
    override fun invoke(
        microsocksPort: Long,
        httpPort: Long,
        restart: Boolean
    ) = receiver.startHevSocks5Tunnel(microsocksPort, httpPort, restart)
}
