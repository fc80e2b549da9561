/*
 * Holds the fixed parts of a diagnostics-consent dialog as ready-made composable lambdas: a title,
 * a scrollable body, and allow and decline labels. Each lambda is wrapped once by
 * composableLambdaInstance and cast to its Compose function type, so callers pass the same
 * instance as a slot argument. The two RowScope lambdas ignore their receiver; they take it only
 * so they fit a row-shaped content slot.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Nothing here captures state, so each lambda is built once and reused on every recomposition.
 * Named after its file, because the Compose compiler generates a class
 * ComposableSingletons$DiagnosticsSettingsSheetKt itself.
 */
object ComposableSingletonsDiagnosticsSettingsSheet {
    /**
     * Label meaning "Allow". The RowScope receiver is unused and is there only to match the slot's
     * type.
     */
    internal val allowText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        939796462, false,
        @Composable { _: RowScope ->
            Text("Разрешить")
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Dialog body. Its height is not fixed here, so verticalScroll keeps every paragraph reachable
     * in a short dialog.
     */
    internal val consentText: @Composable () -> Unit = composableLambdaInstance(
        396344934, false,
        @Composable {
            Column(
                modifier = Modifier.verticalScroll(state = rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(space = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The paragraphs run in this order: who gets the reports, what a report holds,
                // what it leaves out, then retention and opt-out. spacedBy puts 10.dp between each
                // one.
                Text(
                    text = "С вашего согласия будем отправлять технические отчёты" +
                            " команде ВЧС Астра на vpn.example.",
                )
                Text(
                    text = "В отчёте: длительность и результат подключения," +
                            " протокол, адрес нашего сервера, маршрут и резервы," +
                            " тип сети, версия приложения и Android," +
                            " производитель и модель телефона, состояние экрана и приложения в фоне."
                )
                Text(
                    text = "Без посещённых сайтов, содержимого трафика," +
                            " DNS-запросов, вашего IP в отчёте," +
                            " паролей, ключей и постоянного идентификатора устройства."
                )
                // This is text only; nothing in this object enforces the 7-day limit or the
                // opt-out it states.
                Text(
                    "Отчёты хранятся до 7 дней. До вашего согласия сбор и отправка выключены." +
                            " Отказ не влияет на ВЧС. Отключение в настройках удалит неотправленные отчёты."
                )
            }
        }
    ) as @Composable () -> Unit

    /**
     * Decline label meaning "Do not send". It has the same RowScope shape as allowText.
     */
    internal val declineText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1412136108, false,
        @Composable { _: RowScope ->
            Text("Не передавать")
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Dialog title, a question asking the user to help improve the app.
     */
    internal val consentTitle: @Composable () -> Unit = composableLambdaInstance(
        160175111, false,
        @Composable {
            Text("Помочь улучшить ВЧС?")
        }
    ) as @Composable () -> Unit
}
