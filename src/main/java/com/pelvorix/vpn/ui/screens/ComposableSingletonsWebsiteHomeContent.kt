/*
 * Holds the home screen's fixed composable lambdas as values, so each one is created once and the
 * same instance is passed on every recomposition. Each tooltip lambda wraps its matching text
 * lambda in a PlainTooltip, and the icons are the matching button contents. The receiver types
 * (RowScope, TooltipScope) decide which composable slots each lambda can fill.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Recycling
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvorix.vpn.R

// Shared composable lambdas (icons, button contents and tooltips) of the website home screen.
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsWebsiteHomeContentKt {
    /**
     * Sized to 23 dp and tinted with WebsiteMuted instead of the default content color.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Settings,
            "Настройки",
            Modifier.size(23.dp),
            WebsiteMuted
        )
    }

    /**
     * The RowScope receiver lets this be passed as row-shaped content, such as a Material 3
     * Button's content slot.
     */
    internal val attentionText: @Composable RowScope.() -> Unit = {
        Text(
            "Соединение требует внимания",
            color = WebsiteAmber,
            fontSize = 12.sp
        )
    }

    internal val updateTooltipText: @Composable () -> Unit = {
        Text("Обновление приложения")
    }

    /**
     * Delegates to updateTooltipText, so changing the text there also changes this tooltip.
     */
    internal val updateTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = updateTooltipText)
    }

    /**
     * A null contentDescription leaves this icon without a label for accessibility services.
     */
    internal val updateIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Download, null, Modifier.size(28.dp))
    }

    internal val splitTunnelTooltipText: @Composable () -> Unit = {
        Text("Раздельное туннелирование")
    }

    internal val splitTunnelTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = splitTunnelTooltipText)
    }

    /**
     * Drawn from an app drawable resource rather than the Material icon set, and labeled with the
     * same string its tooltip shows.
     */
    internal val splitTunnelIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_split_tunnel),
            "Раздельное туннелирование",
            Modifier.size(28.dp)
        )
    }

    internal val shareTooltipText: @Composable () -> Unit = {
        Text("Поделиться ВЧС")
    }

    internal val shareTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = shareTooltipText)
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Share, "Поделиться ВЧС", Modifier.size(27.dp))
    }

    /**
     * Also has no description. At 37 dp it is the largest icon here, and its RowScope receiver
     * lets it serve as button content.
     */
    internal val powerIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PowerSettingsNew, null, Modifier.size(37.dp))
    }

    internal val switchServerTooltipText: @Composable () -> Unit = {
        Text("Сменить сервер")
    }

    internal val switchServerTooltip: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = switchServerTooltipText)
    }

    /**
     * Its label repeats the text in switchServerTooltipText, so the two strings must be edited
     * together to stay consistent.
     */
    internal val switchServerIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Recycling, "Сменить сервер", Modifier.size(29.dp))
    }
}
