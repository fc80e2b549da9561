/*
 * Holds the split tunnel screen's fixed labels as top-level composable lambdas: button texts, a
 * search placeholder, and the title and message of a prompt shown when leaving without saving.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Values with a RowScope receiver fit button content slots, while the plain ones fit slots such as
 * a placeholder, title or text.
 */
internal val allowAppListButtonText: @Composable RowScope.() -> Unit = {
  Text("Разрешить список приложений")
}

internal val openAppSettingsButtonText: @Composable RowScope.() -> Unit = {
  Text("Открыть настройки приложения")
}

internal val appSearchPlaceholder: @Composable () -> Unit = {
  Text("Поиск приложений")
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
  Text("Сохранить")
}

internal val exitButtonText: @Composable RowScope.() -> Unit = {
  Text("Выйти")
}

internal val stayButtonText: @Composable RowScope.() -> Unit = {
  Text("Остаться")
}

internal val exitWithoutSavingTitle: @Composable () -> Unit = {
  Text("Выйти без сохранения?")
}

internal val unsavedChangesMessage: @Composable () -> Unit = {
  Text("Изменения правил ещё не сохранены.")
}
