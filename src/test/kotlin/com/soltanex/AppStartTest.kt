/*
 * Checks under Robolectric that the manifest's Application is VpnrApp and that start-up did both
 * jobs: tenant and prefs set up, and the update job scheduled.
 */
package com.soltanex

import android.app.job.JobScheduler
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun manifestApplicationRunsBothStartUps() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VpnrApp)
        // HermesApplication: tenant resolved and prefs opened (the one-shot whitelist default ran).
        assertEquals(TenantManager.current(app), TenantManager.currentCached)
        assertTrue(PrefsManager.alwaysWhitelistMode)
        // VpnrApp: the background update job is scheduled.
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        // JobScheduler lists only this app's pending jobs, so matching the service class is
        // enough.
        assertTrue(jobs.any { it.service.className == UpdateJobService::class.java.name })
    }
}
