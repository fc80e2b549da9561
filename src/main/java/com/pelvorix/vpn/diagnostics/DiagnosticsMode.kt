/*
 * Names the three route shapes that DiagnosticsRoute.valid checks against its relay and exit
 * nodes.
 */
package com.pelvorix.vpn.diagnostics

enum class DiagnosticsMode { STANDARD, MESH, HIDDEN }
