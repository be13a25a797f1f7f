/*
 * Keeps a persisted periodic job that needs a network connection and, on each run, calls
 * UpdateCoordinator.backgroundCheckAndStage on an IO coroutine. schedule does nothing when
 * auto-update is disabled or the job is already pending. onStartJob returns at once while the
 * coroutine works, and the coroutine reports completion with jobFinished.
 */
package com.soltanex

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Periodic background update check and staging. */
class UpdateJobService : JobService() {
    companion object {
        private const val JOB_ID = 7302
        @JvmStatic
        fun schedule(context: Context) {
            if (!BuildConfig.ENABLE_AUTO_UPDATE) return
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Scheduling the same ID again would replace the pending job and restart its period,
            // so an existing job is left alone.
            if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(UpdateCoordinator.BACKGROUND_INTERVAL_MS)
                .setPersisted(true)
                .build()
            val result = scheduler.schedule(job)
            VpnLogger.i("UPDATE_STATE state=job_scheduled result=$result interval_ms=${UpdateCoordinator.BACKGROUND_INTERVAL_MS}")
        }
    }

    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(Dispatchers.IO).launch {
            try {
                UpdateCoordinator.backgroundCheckAndStage(applicationContext)
            } finally {
                // Called in finally, so it also runs on failure or cancellation; false asks for no
                // retry, and the periodic schedule still recurs.
                jobFinished(params, false)
            }
        }
        // true tells JobScheduler the work goes on after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Cancelling runs the coroutine's finally block; returning true asks JobScheduler to
        // reschedule the stopped run.
        work?.cancel()
        work = null
        return true
    }
}
