/*
 * Probe sources for physical proof; only PUBLIC carries blame authority.
 */
package com.soltanex

enum class PhysicalProver(val marker: String) {
    SELECTEL("selectel"),
    GENERATE204("generate_204"),
    PUBLIC("public"),
    NONE("none");
    val blameAuthority: Boolean get() = this == PUBLIC
}
