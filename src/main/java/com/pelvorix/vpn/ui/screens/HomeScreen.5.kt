package com.pelvorix.vpn.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvorix.vpn.mesh.MeshMode

// Small state helpers for HomeScreen and RouteChoice: reading and writing the expanded flag,
// text fields, the mesh mode and the selected index, plus the click handler that collapses
// a route picker and reports the choice.

private fun isRouteExpanded(state: MutableState<Boolean>) = state.value

private fun setRouteExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Collapses the picker before reporting the choice, so the menu is already closed when onSelect
 * runs and stays closed even if onSelect throws.
 */
private fun onRouteSelected(onSelect: (String) -> Unit, option: String, expanded: MutableState<Boolean>) {
    setRouteExpanded(expanded, false)
    onSelect(option)
}

private fun setPrimaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTertiaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuaternaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setQuinaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMeshMode(state: MutableState<MeshMode>, value: MeshMode) {
    state.value = value
}

/**
 * Writes intValue so the index is stored without boxing it as an Int object.
 */
private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
