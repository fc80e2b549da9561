/*
 * Result of one startup stage: a value, an owner change, or a timeout.
 */
package com.pelvorix.vpn.core

sealed interface StartupStageResult<out T> {
    data class Completed<T>(val value: T) : StartupStageResult<T>
    /**
     * Typed with Nothing so these singletons fit any StartupStageResult<T> through covariance.
     */
    data object OwnerChanged : StartupStageResult<Nothing>
    data object TimedOut : StartupStageResult<Nothing>
}
