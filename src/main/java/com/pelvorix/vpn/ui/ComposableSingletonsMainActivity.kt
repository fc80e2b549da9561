/*
 * Holds the fixed Compose text lambdas for the VPN disclosure: a title, a body and three RowScope
 * label lambdas. Because they are object properties, each lambda is created once and the same
 * instance is reused wherever it is passed.
 */
package com.pelvorix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt {
    /**
     * Body says traffic is encrypted from phone to the server, the server sees the connection IP,
     * technical reports need separate consent, and the VPN can be turned off in the app or Android
     * settings.
     */
    internal val disclosureText: @Composable () -> Unit = {
        Text(
            text = "Мелисса использует VPN Android, чтобы шифровать трафик " +
                    "от телефона до сервера ВЧС. Сервер обрабатывает сетевой " +
                    "трафик, чтобы доставить его по назначению, и видит IP " +
                    "подключения. Технические отчёты отправляются только " +
                    "с отдельного согласия. Отключить ВЧС можно в " +
                    "приложении или в настройках Android.",
        )
    }

    internal val disclosureTitle: @Composable () -> Unit = {
        Text(text = "Подключение через ВЧС")
    }

    /**
     * The RowScope receiver lets these labels be passed to Row-scoped content slots such as button
     * content.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val settingsText: @Composable RowScope.() -> Unit = {
        Text(text = "Настройки")
    }

    internal val agreeText: @Composable RowScope.() -> Unit = {
        Text(text = "Согласен")
    }
}
