/*
 * Holds the split-tunnel app list state as an immutable value that changes only through returned
 * copies. reload rechecks the permission, keeps any policy already loaded, refreshes the apps and
 * maps a failure to a fixed message. splitTunnelEmptyMessage checks permission first, then search,
 * then the system filter.
 */
package com.pelvorix.vpn.ui.screens

import com.pelvorix.vpn.routing.SplitTunnelPolicy
import java.util.concurrent.CancellationException

internal data class SplitTunnelAppListState(
  val initialPolicy: SplitTunnelPolicy? = null,
  val apps: List<RoutingApp>? = null,
  val permissionBlocked: Boolean = false,
  val settingsSuggested: Boolean = false,
  val error: String? = null,
) {
  fun reload(
    permissionBlocked: () -> Boolean,
    loadPolicy: () -> SplitTunnelPolicy,
    loadApps: () -> List<RoutingApp>,
  ): SplitTunnelAppListState {
    val blocked = permissionBlocked()
    // The settings hint survives a reload only while access is still blocked, and a reload never
    // turns it on.
    val state = copy(permissionBlocked = blocked, settingsSuggested = settingsSuggested && blocked)
    return try {
      state.copy(
        initialPolicy = initialPolicy ?: loadPolicy(),
        apps = loadApps(),
        error = null,
      )
    } catch (failure: CancellationException) {
      // Cancellation is rethrown so that it is not shown as a load error.
      throw failure
    } catch (failure: Exception) {
      // The earlier policy and apps are kept alongside the refreshed permission flags.
      state.copy(
        error = "Не удалось прочитать правила или список приложений. Закройте настройки и повторите попытку.",
      )
    }
  }

  fun permissionResult(blocked: Boolean): SplitTunnelAppListState =
    copy(permissionBlocked = blocked, settingsSuggested = blocked)
}

// Picks the message shown when the routing app list is empty.
internal fun splitTunnelEmptyMessage(
  permissionBlocked: Boolean,
  search: String,
  showSystem: Boolean,
): String =
  when {
    permissionBlocked ->
      "Список приложений недоступен без разрешения. Разрешите доступ кнопкой выше."
    search.isNotBlank() -> "По вашему запросу приложения не найдены."
    !showSystem ->
      "Нет доступных пользовательских приложений. Попробуйте показать системные."
    else -> "Доступные приложения не найдены."
  }
