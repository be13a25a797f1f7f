// Stand-in for go.Seq, gomobile's Java runtime: loads the native library (stubs/native/gojni.c)
// for vpnr/Vpnr.java. Its core holds no Go objects, so the proxies' reference calls have nothing to count.
package go;

public class Seq {
    static {
        try {
            System.loadLibrary("gojni");
        } catch (UnsatisfiedLinkError e) {
            // A JVM binds a library file to one class loader; a second one (another test sandbox)
            // loads a copy of it.
            loadCopy(e);
        }
    }

    private static void loadCopy(UnsatisfiedLinkError cause) {
        for (String dir : System.getProperty("java.library.path", "").split(java.io.File.pathSeparator)) {
            java.io.File lib = new java.io.File(dir, System.mapLibraryName("gojni"));
            if (!lib.isFile()) continue;
            try {
                java.io.File copy = java.io.File.createTempFile("gojni", ".so");
                copy.deleteOnExit();
                java.nio.file.Files.copy(lib.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                return;
            } catch (java.io.IOException io) {
                break;
            }
        }
        throw cause;
    }

    private Seq() {
    }

    /** Called by bound packages; running it loads the library through the static block. */
    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy p) {
    }

    public static void trackGoRef(int refnum, Proxy p) {
    }

    /** A Java object standing for a Go object, known to Go by its refnum. */
    public interface Proxy {
        int incRefnum();
    }
}
