package com.soltanex

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Scan for plaintext protected-core native libraries.
 *
 * Pure and JVM-testable: `scan(dirs, hashOf)` takes native-dir paths plus a
 * file→hex-SHA-256 function, so tests can drive it with temp dirs and fixed hashes.
 *
 * Each protected name found in a directory is reported; when its SHA-256 matches one of
 * the known protected-core builds the finding says so.
 */
object NativePlaintextScan {

    /** Names the protected-core plaintext builds may use. */
    val PROTECTED_NAMES = listOf("libsubmarine.so", "libhev-socks5-tunnel.so")

    /** Known SHA-256 (lowercase hex) of protected-core plaintext builds. */
    val PROTECTED_HASHES = setOf(
        "fc598910cccd2cfd47f4b92c3d64fe1aca4ca0a677b2088c75f657d160c4a006", // libsubmarine.so
        "80c72a79368c5465b2d1cb15e3578c86faebc998e34eabb41d45152be28f1aa3"  // libhev-socks5-tunnel.so
    )

    /** Allowed protected-base LIBRARY names (the installed anchor libs). */
    val ALLOWED_NAMES = setOf("libvpnrboot.so", "libsubmarine_loader.so")

    /** A named finding for the startup marker. */
    data class Finding(val path: String, val reason: String)

    /**
     * Scan [dirs] for files named in [PROTECTED_NAMES]. A present file is reported with
     * "name+hash" when [hashOf] yields a known hash, otherwise with "name" only.
     */
    @JvmStatic
    @JvmOverloads
    fun scan(dirs: List<File>, hashOf: (File) -> String? = NativePlaintextScan::sha256OrNull): List<Finding> {
        // Findings follow dir order, then PROTECTED_NAMES order, so the same name in two dirs
        // gives two entries.
        val findings = ArrayList<Finding>()
        for (dir in dirs) {
            for (name in PROTECTED_NAMES) {
                val f = File(dir, name)
                // Missing entries and non-files are skipped, so an absent or empty dir adds
                // nothing rather than failing.
                if (!f.isFile) continue
                // hashOf may return null on a read failure; the file is still reported, just
                // without a hash match.
                val h = hashOf(f)
                // Lowercasing lets an injected hashOf return uppercase hex and still match the
                // lowercase set.
                val reason = if (h != null && h.lowercase() in PROTECTED_HASHES) {
                    "protected-plaintext name+hash present"
                } else {
                    "protected-plaintext name present"
                }
                findings.add(Finding(f.absolutePath, reason))
            }
        }
        return findings
    }

    /**
     * Marker string for startup logging.
     * Format: `NATIVE_PLAINTEXT_SCAN=1 count=<n> <f1>;<f2>...` (basenames), or
     * `NATIVE_PLAINTEXT_SCAN=0 dirs=<n>` when clean.
     */
    @JvmStatic
    @JvmOverloads
    fun marker(dirs: List<File>, hashOf: (File) -> String? = NativePlaintextScan::sha256OrNull): String {
        val findings = scan(dirs, hashOf)
        // A clean result still says how many dirs were checked, e.g. two dirs give
        // "NATIVE_PLAINTEXT_SCAN=0 dirs=2".
        if (findings.isEmpty()) return "NATIVE_PLAINTEXT_SCAN=0 dirs=${dirs.size}"
        // Only the basename reaches the marker, e.g. "libsubmarine.so:protected-plaintext name
        // present".
        val names = findings.joinToString(";") { File(it.path).name + ":" + it.reason }
        return "NATIVE_PLAINTEXT_SCAN=1 count=${findings.size} $names"
    }

    /** SHA-256 hex of a file, or null on any read/digest failure. */
    private fun sha256OrNull(f: File): String? {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(f).use { stream ->
                val buf = ByteArray(128 * 1024)
                var n: Int
                // read returns -1 at end of stream; zero-length reads are skipped.
                while (stream.read(buf).also { n = it } >= 0) {
                    if (n > 0) md.update(buf, 0, n)
                }
            }
            // Two lowercase hex digits per byte, so 32 bytes become the 64 chars PROTECTED_HASHES
            // uses.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (t: Throwable) {
            // Any failure, including a missing SHA-256 provider, becomes null so one file never
            // aborts the scan.
            null
        }
    }
}
