/*
 * Stages of startup that startupFailureAt uses to classify failures.
 */
package com.pelvorix.vpn.core

internal enum class StartupCheckpoint {
  CLEANUP,
  PROFILE,
  LIFETIME,
  NETWORK,
  NATIVE,
  TUN,
  CORE,
  TRANSPORT,
}
