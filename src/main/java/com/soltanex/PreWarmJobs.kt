/*
 * Fires one concurrent HTTPS GET per (domain, path) pair and waits for all of them. Each job runs
 * on the IO dispatcher, logs the status code or the exception's class name, and sets the shared
 * anyOk flag once any request gets an answer.
 */
package com.soltanex

import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Results come back in input order; an empty list returns an empty list without making any
 * request.
 */
suspend fun CoroutineScope.preWarmJobs(warmupPaths: List<Pair<String, String>>, anyOk: Ref.BooleanRef) =
    warmupPaths.map { (domain, path) -> async { warmupJob(domain, path, anyOk) } }.awaitAll()

/**
 * One HTTPS GET of https://[domain][path] that warms DNS, TLS and the front's cache; any HTTP answer
 * sets [anyOk]. Returns whether this one answered.
 */
suspend fun warmupJob(domain: String, path: String, anyOk: Ref.BooleanRef): Boolean = withContext(Dispatchers.IO) {
    val url = AndroidProtectedApiTransport.overrideUrl("https://$domain/${path.trimStart('/')}")
    var connection: HttpURLConnection? = null
    try {
        connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx reply still counts as an answer from this host.
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("Cache-Control", "no-cache")
        }
        val code = connection.responseCode
        // responseCode is -1 when the reply isn't valid HTTP, so only a parsed status counts.
        if (code > 0) anyOk.element = true
        VpnLogger.i("PREWARM domain=$domain code=$code")
        code > 0
    } catch (e: Exception) {
        VpnLogger.w("PREWARM domain=$domain err=${e.javaClass.simpleName}")
        false
    } finally {
        connection?.disconnect()
    }
}
