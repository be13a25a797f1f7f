// Java side of the native core's ProtectSocket interface (gomobile binding), named by Vpnr.java.
package vpnr;

public interface ProtectSocket {
    /** Keeps the socket fd out of the VPN tunnel; true when it was protected. */
    public boolean protect(long fd);
}
