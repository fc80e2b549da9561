/*
 * Provides inert distribution hooks: initialization and both composable screens do nothing, and
 * connecting is always permitted.
 */
package com.pelvorix.vpn

import android.content.Context
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.Composable

object DistributionFeatures {
    fun initialize(context: Context) = Unit

    fun canConnect(context: Context): Boolean = true

    /**
     * Returns a duplicate of the descriptor and leaves the original with the caller; own is never
     * invoked.
     */
    fun coreDescriptor(
        context: Context,
        descriptor: ParcelFileDescriptor,
        own: (AutoCloseable) -> Unit
    ): ParcelFileDescriptor = ParcelFileDescriptor.dup(descriptor.fileDescriptor)

    @Composable
    fun Plans(onBack: () -> Unit) = Unit

    @Composable
    fun ServerSetup(onBack: () -> Unit) = Unit
}
