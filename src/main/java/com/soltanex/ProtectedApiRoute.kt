/*
 * One protected API route: the dialed host, the TLS host, and three flags that default to false.
 */
package com.soltanex

data class ProtectedApiRoute @JvmOverloads constructor(
    val label: String,
    val dialHost: String,
    val tlsHost: String,
    val resolveOnPhysicalNetwork: Boolean = false,
    val cdnEdge: Boolean = false,
    val apiFront: Boolean = false,
)
