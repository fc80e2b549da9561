/*
 * Click handler that adds or removes one app's package in the current selection. It stores the
 * result in the excluded list when the policy mode is EXCLUDE, and in the included list otherwise.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.runtime.MutableState
import com.pelvorix.vpn.routing.AppRoutingMode
import com.pelvorix.vpn.routing.SplitTunnelPolicy

internal class SplitTunnelEditorToggleAction(
    private val checked: Boolean,
    private val selected: Set<String>,
    private val app: RoutingApp,
    private val policy: SplitTunnelPolicy,
    private val excludedState: MutableState<List<String>>,
    private val includedState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // For example, selected {a, b} with app b checked gives {a}; app c unchecked gives {a, b,
        // c}.
        val next = if (checked) selected - app.packageName else selected + app.packageName
        when (policy.mode) {
            AppRoutingMode.EXCLUDE -> {
                // The list order follows the set's iteration order.
                excludedState.value = next.toList()
            }
            else -> {
                includedState.value = next.toList()
            }
        }
    }
}
