/*
 * Runs access refreshes as coroutines and exposes their progress, outcome or error as one
 * StateFlow. Automatic requests go through refreshIfDue, which lets the policy skip the refresh,
 * run it blocking or run it in the background; manual refresh always blocks. Both hand off to
 * startRefresh, and both return early while a previous job is still active.
 */
package com.pelvorix.vpn.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvorix.vpn.access.AccessCoordinator
import com.pelvorix.vpn.access.AccessException
import com.pelvorix.vpn.access.AccessRefreshPolicy
import com.pelvorix.vpn.access.AccessRefreshResult
import com.pelvorix.vpn.access.AccessRefreshStore
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ClientAccessViewModel(
    private val refreshAccess: suspend (onProgress: (String) -> Unit) -> AccessRefreshResult,
    private val refreshPolicy: AccessRefreshPolicy,
) : ViewModel() {
    /**
     * Hilt uses this constructor; it passes the coordinator's refresh as a function reference and
     * the store's policy to the primary constructor.
     */
    @Inject
    constructor(
        access: AccessCoordinator,
        schedule: AccessRefreshStore,
    ) : this(access::refresh, schedule.policy)

    private val state = MutableStateFlow(ClientAccessState())
    private var request: Job? = null
    /**
     * Incremented once per startRefresh; each launched request captures the value it was given.
     */
    private var requestGeneration = 0L
    /**
     * Limits automatic attempts without usable profiles to one, until usable profiles appear and
     * clear it.
     */
    private var bootstrapAttempted = false

    val uiState: StateFlow<ClientAccessState> = state.asStateFlow()

    fun refreshIfDue(hasUsableProfiles: Boolean) {
        if (request?.isActive == true) {
            return
        }
        if (hasUsableProfiles) {
            // Example: two calls with false in a row; the first may start a refresh, the second
            // returns early.
            bootstrapAttempted = false
        } else if (bootstrapAttempted) {
            return
        }

        val decision = refreshPolicy.automatic(hasUsableProfiles)
        if (decision == AccessRefreshPolicy.Decision.SKIP) {
            return
        }
        // Set only after the policy allows a refresh, so a SKIP does not use up the single
        // attempt.
        if (!hasUsableProfiles) {
            bootstrapAttempted = true
        }
        // Only BLOCKING sets busy; any other allowed decision runs with busy false.
        startRefresh(blockConnection = decision == AccessRefreshPolicy.Decision.BLOCKING)
    }

    fun refresh() {
        if (request?.isActive == true) {
            return
        }
        refreshPolicy.manual()
        // Stops a later automatic call without profiles from repeating this attempt.
        bootstrapAttempted = true
        startRefresh(blockConnection = true)
    }

    private fun startRefresh(blockConnection: Boolean) {
        val generation = requestGeneration + 1
        requestGeneration = generation
        publish(
            generation,
            ClientAccessState(
                busy = blockConnection,
                message = "Обновление адресов: запрашиваем настройки…",
            ),
        )
        request = viewModelScope.launch {
            try {
                val result = refreshAccess { step ->
                    publish(
                        generation,
                        ClientAccessState(
                            busy = blockConnection,
                            message = "Обновление адресов: $step",
                        ),
                    )
                }
                val message = buildString {
                    appendLine("Обновление адресов завершено.")
                    // The total is updated plus failed; for example, updated 3 and failed 1
                    // reports 3 of 4, then the failure count and one error per line.
                    append("Настройки обновлены: ${result.updated} из ${result.updated + result.failed}.")
                    if (result.failed > 0) {
                        append(" Не удалось обновить: ${result.failed}.")
                        result.errors.forEach { error -> appendLine().append(error) }
                    }
                }
                publish(
                    generation,
                    ClientAccessState(message = message),
                )
            } catch (error: CancellationException) {
                // Publishes the cancelled message only if this request is still the latest one,
                // then rethrows so the coroutine ends as cancelled.
                publish(generation, ClientAccessState(message = "Обновление адресов отменено."))
                throw error
            } catch (error: Exception) {
                // Shows only an AccessException's own message; any other exception gets fixed
                // generic text. Busy ends as false.
                publish(
                    generation,
                    ClientAccessState(
                        error = "Обновление адресов: ${(error as? AccessException)?.message ?: "Не удалось получить настройки. Повторите запрос."}",
                    ),
                )
            }
        }
    }

    // Updates from a superseded request are dropped.
    private fun publish(generation: Long, next: ClientAccessState) {
        if (generation == requestGeneration) {
            state.value = next
        }
    }

    fun cancel() {
        // Cancelling makes isActive false, so the next refresh call may start a new request.
        request?.cancel()
    }
}
