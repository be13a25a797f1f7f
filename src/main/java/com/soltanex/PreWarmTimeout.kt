/*
 * Caps the whole pre-warm batch at six seconds; on timeout it returns null, and anyOk keeps
 * whatever the finished jobs set.
 */
package com.soltanex

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

suspend fun CoroutineScope.preWarmTimeout(warmupPaths: List<Pair<String, String>>, anyOk: Ref.BooleanRef) =
    withTimeoutOrNull(6_000L) { preWarmJobs(warmupPaths, anyOk) }
