/*
 * Suspends until InboxStore has loaded its cache, adding nothing around it.
 */
package com.soltanex.neon

suspend fun loadInboxCache() {
    InboxStore.loadCache()
}
