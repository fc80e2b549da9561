/*
 * Times the stages of one catalogue operation in milliseconds from an injectable clock. reset
 * starts the run, each enter closes the current stage's time and opens the next, and summary
 * reports the totals. Before the first reset, enter does nothing and summary returns "idle".
 */
package com.pelvorix.vpn.access

internal class CatalogueStageMetrics(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    enum class Stage { REQUEST, VALIDATE, SAVE, READY, FAILED, CANCELLED }

    private var started: Long? = null
    private var phase = Stage.REQUEST
    private var phaseAt = 0L
    private val times = mutableMapOf<Stage, Long>()

    @Synchronized
    fun reset() {
        started = now()
        phaseAt = requireNotNull(started)
        phase = Stage.REQUEST
        times.clear()
    }

    @Synchronized
    fun enter(stage: Stage) {
        if (started == null) return
        val time = now()
        // Closing a stage stores its duration and overwrites any earlier value for that stage. For
        // example, reset at 100, then VALIDATE at 130 and SAVE at 150, stores REQUEST=30 and
        // VALIDATE=20.
        times[phase] = (time - phaseAt).coerceAtLeast(0)
        phase = stage
        phaseAt = time
    }

    @Synchronized
    fun summary(): String {
        val origin = started ?: return "idle"
        val time = now()
        val finished = phase in setOf(Stage.READY, Stage.FAILED, Stage.CANCELLED)
        // When the last stage entered is READY, FAILED or CANCELLED, the operation time stops at
        // the moment that stage was entered. For any other stage it keeps growing with the clock.
        val operation = ((if (finished) phaseAt else time) - origin).coerceAtLeast(0)
        // A recorded duration is used first, then the live time of the open stage, and -1 for a
        // stage never reached. With the trace above and a summary at 170, this gives saveMs=20 and
        // operationMs=70.
        fun elapsed(stage: Stage) = times[stage] ?: if (phase == stage) (time - phaseAt).coerceAtLeast(0) else -1L
        return "stage=${phase.name};operationMs=$operation;" +
            "requestMs=${elapsed(Stage.REQUEST)};validationMs=${elapsed(Stage.VALIDATE)};saveMs=${elapsed(Stage.SAVE)}"
    }
}
