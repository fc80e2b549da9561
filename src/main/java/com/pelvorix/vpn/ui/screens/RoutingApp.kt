package com.pelvorix.vpn.ui.screens

/** Installed application shown in the split-tunnel app list. */
data class RoutingApp(
  val packageName: String,
  val label: String,
  val system: Boolean,
  /** Whether the app is currently available; defaults to true. */
  val available: Boolean = true,
)
