/*
 * Tracks coroutine jobs for connection commands so that each new command receives the jobs
 * registered before it. Jobs are created lazily under a lock, registered, then started outside the
 * lock, and each one removes itself when it completes. A command calls retire with its
 * predecessors to cancel and await them, then learns whether it is still the newest unfinished
 * job.
 */
package com.pelvorix.vpn.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal class PreparedConnectionCommands {
    private val lock = Any()
    private val live = mutableListOf<Job>()

    val latest: Job?
        get() {
            synchronized(lock) {
                return live.lastOrNull { !it.isCompleted }
            }
        }

    fun snapshot(): List<Job> = synchronized(lock) { live.toList() }

    fun launch(
        scope: CoroutineScope,
        block: suspend CoroutineScope.(List<Job>) -> Unit,
    ): Job {
        val job = synchronized(lock) {
            val predecessors = live.toList()
            // Starting lazily lets the job be registered and get its removal handler before its
            // body can run.
            scope.launch(start = CoroutineStart.LAZY) {
                block(predecessors)
            }.also { created ->
                live += created
                created.invokeOnCompletion {
                    synchronized(lock) {
                        live -= created
                    }
                }
            }
        }
        job.start()
        return job
    }

    suspend fun retire(predecessors: List<Job>): Boolean {
        predecessors.forEach { it.cancel() }
        predecessors.joinAll()
        // This throws if this command was itself cancelled while waiting.
        currentCoroutineContext().ensureActive()
        return latest == currentCoroutineContext().job
    }

    /**
     * This is true only when recovery was requested and no predecessor is still active.
     */
    fun needsRecoveryAfterRejection(
        predecessors: List<Job>,
        requested: Boolean,
    ): Boolean = requested && predecessors.none { it.isActive }
}
