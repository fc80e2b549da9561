/*
 * Runs one mesh access request at a time and publishes its busy, message and error states through
 * a state flow. There are two paths: activating a first connection within a time budget, or
 * refreshing extra routes. All public entry points go through start, which ignores calls while a
 * request is still active, increments a generation counter and launches a lazy coroutine. That
 * coroutine writes state only while its captured generation is still current, so a cancelled or
 * superseded request cannot overwrite newer state. Retryable access failures get at most three
 * attempts in total.
 */
package com.pelvorix.vpn.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvorix.vpn.access.AccessException
import com.pelvorix.vpn.access.AccessFailureKind
import com.pelvorix.vpn.mesh.IsolatedNodes
import com.pelvorix.vpn.mesh.MeshAccessCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class MeshAccessViewModel(
    private val activationBudgetMillis: Long = 35_000L,
    private val activateAccess: (suspend (String?, (String) -> Unit) -> Int)? = null,
    private val refreshAccess: suspend ((String) -> Unit) -> Int,
) : ViewModel() {
    /**
     * The coordinator's activate takes the progress callback first and the node id second, the
     * reverse of the lambda's parameters.
     */
    @Inject constructor(access: MeshAccessCoordinator) : this(
        activationBudgetMillis = 35_000L,
        activateAccess = { nodeId, progress -> access.activate(progress, nodeId) },
        refreshAccess = { progress -> access.refresh(progress) },
    )
    private val state = MutableStateFlow(ClientAccessState())
    val uiState = state.asStateFlow()
    private var request: Job? = null
    /**
     * Each start and cancel increments this value, and every running request compares it with its
     * own captured value.
     */
    private var generation = 0L
    /**
     * Any start sets this, so prepareIfMissing bootstraps only if nothing has been started before.
     */
    private var attempted = false

    fun prepareIfMissing(hasProfiles: Boolean) {
        if (!hasProfiles && !attempted) start(true, null)
    }

    /**
     * Only hasProfiles = false takes the bootstrap path; the default refreshes routes.
     */
    fun refresh(hasProfiles: Boolean = true) = start(!hasProfiles, null)
    fun activate(nodeId: String? = null) = start(true, nodeId)

    fun cancel() {
        // The generation is bumped before cancelling, so the cancelled coroutine's handlers see a
        // stale owner and leave this message in place.
        generation += 1
        request?.cancel()
        request = null
        state.value = ClientAccessState(
            message = "Обновление подключений отменено. Сохранённые маршруты доступны.",
        )
    }

    private fun start(bootstrap: Boolean, nodeId: String?) {
        val active = request
        if (active != null && active.isActive) return
        require(activationBudgetMillis > 0L)
        // A bootstrap aimed at a node listed in IsolatedNodes.requiresV8 falls back to a plain
        // refresh.
        val requestNow = bootstrap && nodeId !in IsolatedNodes.requiresV8
        attempted = true
        val owner = ++generation
        state.value = ClientAccessState(
            busy = true,
            message = if (requestNow) "Активируем первое подключение…" else "Обновляем дополнительные маршруты…",
        )
        // The lazy start makes sure request is assigned before the body can run, so the finally
        // block cannot clear it before it is set.
        request = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val job = coroutineContext
            // Only the latest, still active request may publish its state.
            fun progress(message: String) {
                if (generation == owner && job.isActive) state.value = ClientAccessState(busy = true, message = message)
            }
            suspend fun operation(): Int {
                var attempt = 1
                while (true) {
                    try {
                        // If no activateAccess lambda was supplied, activation degrades to
                        // refreshAccess.
                        return if (requestNow) activateAccess?.invoke(nodeId, ::progress) ?: refreshAccess(::progress)
                        else refreshAccess(::progress)
                    } catch (failure: AccessException) {
                        // Three attempts mean at most two retry delays; a non-retryable failure is
                        // rethrown immediately.
                        if (!failure.retryable || attempt >= 3) throw failure
                        attempt += 1
                        progress("Связь с каталогом прервалась. Повторяем автоматически: $attempt из 3…")
                        // A positive retryAfterMillis wins; otherwise a refresh with a RESPONSE
                        // failure waits 60 s and every other case waits 3 s.
                        val floor = if (!requestNow && failure.kind == AccessFailureKind.RESPONSE) 60_000L else 3_000L
                        delay(failure.retryAfterMillis.takeIf { it > 0L } ?: floor)
                    }
                }
            }
            try {
                val total = if (requestNow) {
                    // The budget, 35 s by default, covers every attempt and delay, and a timeout
                    // becomes an AccessException shown as the error.
                    withTimeoutOrNull(activationBudgetMillis) { operation() } ?: throw AccessException(
                        "Активация не завершилась вовремя. Встроенный каталог сохранён; повторите подключение позже.",
                    )
                } else operation()
                // A count of zero throws IllegalArgumentException, which the generic handler
                // reports with the fallback error text.
                require(total > 0)
                if (generation == owner && job.isActive) state.value = ClientAccessState(
                    message = if (requestNow) "Доступ к подключению получен. Дополнительные маршруты загрузятся после подключения."
                        else "Маршруты Mesh обновлены: $total.",
                )
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                // The job check is skipped here because the job is already cancelled; rethrowing
                // keeps the cancellation propagating.
                if (generation == owner) state.value = ClientAccessState(
                    message = "Обновление подключений отменено.",
                )
                throw cancelled
            } catch (failure: Exception) {
                if (generation == owner && job.isActive) state.value = ClientAccessState(
                    error = (failure as? AccessException)?.message
                        ?: "Не удалось получить подключения. Сохранённые маршруты не изменены.",
                )
            } finally {
                // Only the owning request clears the field, so a newer job's reference survives.
                if (generation == owner) request = null
            }
        }
        request?.start()
    }
}
