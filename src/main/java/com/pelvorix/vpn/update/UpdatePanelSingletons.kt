package com.pelvorix.vpn.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every use of its button label.
 */
object ComposableSingletonsUpdatePanelKt {
    internal val `lambda$-970149623`: @Composable RowScope.() -> Unit = {
        Text("Скачать обновление")
    }

    internal val `lambda$1346465791`: @Composable RowScope.() -> Unit = {
        Text("Отменить загрузку")
    }

    internal val `lambda$1542086586`: @Composable RowScope.() -> Unit = {
        Text("Установить обновление")
    }

    internal val `lambda$162301273`: @Composable RowScope.() -> Unit = {
        Text("Повторить скачивание обновления")
    }
}
