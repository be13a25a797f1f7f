/*
 * Groups an SNI name with a list of IP strings and optional paths that default to null.
 */
package com.soltanex

data class TenantApiEdge(val sni: String, val ips: List<String>, val paths: List<String>? = null)
