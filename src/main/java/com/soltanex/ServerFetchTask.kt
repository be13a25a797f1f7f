/*
 * Wraps the activity's suspending fetch of all servers, adding no logic.
 */
package com.soltanex

class ServerFetchTask(private val activity: MainActivity) {
    suspend fun execute() { activity.fetchAllServersSuspend() }
}
