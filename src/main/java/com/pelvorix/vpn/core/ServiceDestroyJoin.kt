/*
 * Waits for the previous job, if there is one, and then for every ending command, in that order.
 */
package com.pelvorix.vpn.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal class ServiceDestroyJoin(
    private val predecessor: Job?,
    private val endingCommands: List<Job>,
) {
    suspend fun join() {
        predecessor?.join()
        endingCommands.joinAll()
    }
}
