package com.soltanex

/**
 * One owned VPN runtime resource, with the label used for it in log markers.
 */
enum class RuntimeResource(val marker: String) {
    /**
     * These labels appear in log markers, so renaming one changes the greppable output.
     */
    TUN("tun"),
    UPSTREAM("upstream"),
    HEV("hev"),
}
