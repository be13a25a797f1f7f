/*
 * Holds one server entry as an immutable value compared by all its fields.
 */
package com.soltanex

import org.json.JSONObject

/**
 * Name through uid must always be passed, though several accept null; the fields from apps onward
 * have defaults and can be omitted.
 */
data class ServerInfo(
    val name: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String?,
    val sid: String?,
    val transport: String,
    val type: String,
    val path: String?,
    val mode: String?,
    val extra: JSONObject?,
    val uid: String?,
    val apps: List<String>? = null,
    val ip: String? = null,
    val hyPassword: String? = null,
    val hyObfs: String? = null,
    val hyObfsPassword: String? = null,
    val allowInsecure: Boolean = false,
    val personalAuth: Boolean? = null,
    val personalAuthRoute: String? = null,
    val personalVless: Boolean = false,
    val personalVlessProfile: String = ""
)
