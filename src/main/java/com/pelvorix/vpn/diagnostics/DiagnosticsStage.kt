/*
 * Lists connection phases, each paired with the lowercase string used as its wire form.
 */
package com.pelvorix.vpn.diagnostics

enum class DiagnosticsStage(val wire: String) {
    PREPARE("prepare"),
    START("start"),
    VERIFY("verify"),
    ATTEMPT("attempt")
}
