/*
 * Holds composable button labels for the download, cancel, install and retry actions of the update
 * panel, each showing one fixed Russian Text; as vals of an object, each lambda is built once and
 * shared by every caller.
 */
package com.pelvorix.vpn.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object UpdatePanelSingletons {
    /**
     * The RowScope receiver matches the content slot of a Material 3 Button.
     */
    internal val downloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Скачать обновление")
    }

    internal val cancelDownloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отменить загрузку")
    }

    internal val installButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Установить обновление")
    }

    internal val retryDownloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить скачивание обновления")
    }
}
