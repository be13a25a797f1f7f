// Stand-in for hev.htproxy.TProxyService of hev-socks5-tunnel (its JNI API): no tunnel is run;
// start and stop keep the running flag, and the stats are zeros, as no traffic flows.
package hev.htproxy;

public class TProxyService {
    private static boolean running;
    /** tx packets, tx bytes, rx packets, rx bytes. */
    private static final long[] stats = new long[4];

    public static synchronized void TProxyStartService(String configPath, int fd) {
        if (!running) java.util.Arrays.fill(stats, 0L);
        running = true;
    }

    public static synchronized void TProxyStopService() {
        running = false;
    }

    public static synchronized long[] TProxyGetStats() {
        return stats.clone();
    }
}
