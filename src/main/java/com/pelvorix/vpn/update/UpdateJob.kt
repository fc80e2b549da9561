/*
 * Runs the two JobScheduler jobs for updates on the main thread: one id checks for updates and the
 * other prefetches downloads. Each job runs in a lazily started coroutine, and a map from job id
 * to coroutine tracks it. That map blocks a second start while an id is still running. It also
 * lets onStopJob cancel the right coroutine and decides which coroutine may report completion.
 * Cancellation is rethrown, while any other exception simply ends the job.
 */
package com.pelvorix.vpn.update

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/** JobScheduler entry point for background update checks and prefetching. */
class UpdateJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val jobs = mutableMapOf<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        val id = params.jobId
        // Returning false tells JobScheduler there is no pending work, so unknown ids and repeat
        // starts of an id already in the map do nothing.
        if (id != CHECK_ID && id != PREFETCH_ID || jobs.containsKey(id)) return false
        // Lazy start puts the Job in the map before its body runs. With Main.immediate, an eager
        // start could reach the finally check unregistered and skip jobFinished.
        val running = scope.launch(start = CoroutineStart.LAZY) {
            var requestMeteredRetry = false
            try {
                if (id == PREFETCH_ID) requestMeteredRetry = UpdateDownloads.prefetch(this@UpdateJob)
                else AppUpdates.check(this@UpdateJob)
            } catch (error: CancellationException) {
                // Rethrown so cancellation from onStopJob or onDestroy is not swallowed by the
                // generic catch below.
                throw error
            } catch (_: Exception) {
                // Failures are ignored; the job is finished below.
            } finally {
                // Only the job still registered for this id reports completion.
                if (jobs[id] === coroutineContext.job) {
                    jobs.remove(id)
                    // When prefetch returns true, JobScheduler is asked to reschedule the job.
                    jobFinished(params, requestMeteredRetry)
                }
            }
        }
        jobs[id] = running
        running.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Removing the id first means the cancelled coroutine's finally no longer matches, so
        // jobFinished is skipped. Returning true requests a reschedule.
        jobs.remove(params.jobId)?.cancel()
        return true
    }

    override fun onDestroy() {
        jobs.clear()
        scope.cancel(); super.onDestroy()
    }

    companion object {
        const val CHECK_ID = 260_606
        const val PREFETCH_ID = 260_608
    }
}
