package com.soltanex

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Each path runs concurrently; every job shares one anyOk flag, and results keep warmupPaths
 * order.
 */
suspend fun CoroutineScope.preWarmJobs(warmupPaths: List<Pair<String, String>>, anyOk: Ref.BooleanRef) =
    warmupPaths.map { (domain, path) -> async { warmupJob(domain, path, anyOk) } }.awaitAll()
