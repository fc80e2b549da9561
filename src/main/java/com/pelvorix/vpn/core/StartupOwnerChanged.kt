/*
 * Cancellation exception signalling that startup's physical network owner changed.
 */
package com.pelvorix.vpn.core

import java.util.concurrent.CancellationException

internal class StartupOwnerChanged : CancellationException("Startup physical network owner changed")
