/*
 * Exposes a Go-backed native library to Java as static native calls that start, stop and query
 * TURN, SFU, Xray and Hysteria services, and set socket-protect and captcha callbacks. The static
 * initializer loads the library through Seq and then runs _init, so the first use of the class
 * prepares the Go package before any other native call. Each start and stop method returns a
 * String whose content is produced in native code. The two nested classes wrap Go-side
 * ProtectSocket and CaptchaHandler objects, each identified by an integer refnum shared with Seq's
 * reference tracking.
 */
package vpnr;

import go.Seq;

public abstract class Vpnr {

    static {
        Seq.touch(); // for loading the native library
        // _init is itself native, so it can only run after Seq.touch has loaded the library.
        _init();
    }

    /**
     * The private constructor and abstract modifier keep the class a holder of static bindings
     * only.
     */
    private Vpnr() {
    } // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {
    }

    private static native void _init();

    public static native String version();

    /** Устанавливает обработчик защиты сокетов. */
    public static native void setProtectFunc(ProtectSocket p);

    /** Ожидает, пока SFU будет готов, не дольше заданного таймаута. */
    public static native boolean waitSfuReady(long timeoutMs);

    /** Устанавливает обработчик каптчи. */
    public static native void setCaptchaHandler(CaptchaHandler h);

    /** Передаёт результат прохождения каптчи. */
    public static native void submitCaptchaResult(String successToken);

    /** Отменяем каптчу. */
    public static native void cancelCaptcha();

    public static native String startTurn(String vkLink, String deviceId, String listenAddr, long timeoutMs);

    public static native String startTurnWB(String whitelistBridgeAddr, String listenAddr, long timeoutMs);

    public static native boolean isTurnWBRunning();

    public static native String stopTurnWB();

    public static native void setFECMode(String mode);

    public static native void setTransportMode(String mode);

    /** Останавливает TURN-бридж. */
    public static native String stopTurn();

    public static native boolean isTurnRunning();

    public static native String startTurnWithConfig(String args);

    /**
     * Takes the same first four arguments as startTurn, plus tunMode.
     */
    public static native String startTurnWithToken(String vkLink, String deviceId, String listenAddr, long timeoutMs,
            String tunMode);

    /** Возвращает статус TURN. */
    public static native String getTurnStatus();

    /** Проверяет, запущен ли TurnManager. */
    public static native boolean isTurnManagerRunning();

    public static native String stopTurnManager();

    public static native String startXray(String xrayConfigJSON);

    public static native String stopXray();

    public static native String warmHysteria();

    /**
     * Every setting except enabled is passed as a String, so any conversion is left to native
     * code.
     */
    public static native String startHysteria(String hyConfigStr, String localAddr, String logPath, String certPath,
            boolean enabled, String logStr, String auto, String reconnectStr);

    public static native String stopHysteria();

    public static native String startSfu(String vkLink, String listenAddr, String listenAddrUdp, long timeoutMs);

    /**
     * Takes the same arguments as startHysteria, plus diagnosticArg at the end.
     */
    public static native String startHysteriaDiagnostic(String hyConfigStr, String localAddr, String logPath,
            String certPath, boolean enabled, String logStr, String auto, String reconnectStr, String diagnosticArg);

    public static native String stopSfu();

    public static native boolean isSfuRunning();

    /**
     * Lets Java call a ProtectSocket implemented in Go; protect hands the file descriptor back to
     * native code.
     */
    private static final class proxyProtectSocket implements Seq.Proxy, ProtectSocket {
        // Members
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Raises the Go-side reference count before the refnum is handed back, so the Go
            // object stays alive while it is in use.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        // Constructor
        proxyProtectSocket(int refnum) {
            this.refnum = refnum;
            // Registers this wrapper with Seq under refnum, which ties the Go object to this Java
            // object's lifetime.
            Seq.trackGoRef(refnum, this);
        }

        // Override methods
        @Override
        public native boolean protect(long fd);
    }

    /**
     * Follows the same refnum pattern as proxyProtectSocket, for a CaptchaHandler implemented in
     * Go.
     */
    private static final class proxyCaptchaHandler implements Seq.Proxy, CaptchaHandler {
        // Members
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        // Constructor
        proxyCaptchaHandler(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        // Override methods
        @Override
        public native void onCaptchaRequired(String redirectUrl);
    }
}
