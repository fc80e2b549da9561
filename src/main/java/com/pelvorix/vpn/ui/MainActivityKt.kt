package com.pelvorix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These are fixed texts for the VPN disclosure. Each val is built once and the same lambda is
 * reused wherever it is passed.
 */
internal object ComposableSingletonsMainActivityKt {
    /**
     * The body says that traffic is encrypted to the server, that the server sees the connection
     * IP, and that reports need separate consent.
     */
    internal val `lambda$-476578704`: @Composable () -> Unit = {
        Text(
            text = "Мелисса использует VPN Android, чтобы шифровать трафик " +
                    "от телефона до сервера ВЧС. Сервер обрабатывает сетевой " +
                    "трафик, чтобы доставить его по назначению, и видит IP " +
                    "подключения. Технические отчёты отправляются только " +
                    "с отдельного согласия. Отключить ВЧС можно в " +
                    "приложении или в настройках Android.",
        )
    }

    internal val `lambda$-1742649489`: @Composable () -> Unit = {
        Text(text = "Подключение через ВЧС")
    }

    /**
     * The RowScope receivers fit Row-based content slots such as button content.
     */
    internal val `lambda$516018666`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$460038865`: @Composable RowScope.() -> Unit = {
        Text(text = "Настройки")
    }

    internal val `lambda$-2016122904`: @Composable RowScope.() -> Unit = {
        Text(text = "Согласен")
    }
}
