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
     * The fourth positional argument is the tint, so the settings icon is drawn in WebsiteMuted.
     */
    internal val `lambda$_541680049`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Settings,
            "Настройки",
            Modifier.size(23.dp),
            WebsiteMuted
        )
    }

    internal val `lambda$_745898639`: @Composable RowScope.() -> Unit = {
        Text(
            "Соединение требует внимания",
            color = WebsiteAmber,
            fontSize = 12.sp
        )
    }

    internal val `lambda$152163486`: @Composable () -> Unit = {
        Text("Обновление приложения")
    }

    /**
     * The tooltip reuses the text lambda declared just above rather than building its own, so the
     * two must change together.
     */
    internal val `lambda$_1911005392`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$152163486`)
    }

    /**
     * A null content description leaves this icon with no label of its own for screen readers; the
     * only text for this action is the tooltip from the lambda above.
     */
    internal val `lambda$_505653625`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Download, null, Modifier.size(28.dp))
    }

    internal val `lambda$_1584812831`: @Composable () -> Unit = {
        Text("Раздельное туннелирование")
    }

    /**
     * This tooltip text repeats the content description of the icon below; keep both strings
     * identical when renaming the action.
     */
    internal val `lambda$_1199249037`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$_1584812831`)
    }

    internal val `lambda$_1239078966`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_split_tunnel),
            "Раздельное туннелирование",
            Modifier.size(28.dp)
        )
    }

    internal val `lambda$_1851039337`: @Composable () -> Unit = {
        Text("Поделиться ВЧС")
    }

    internal val `lambda$1908138793`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$_1851039337`)
    }

    internal val `lambda$_1199534336`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Share, "Поделиться ВЧС", Modifier.size(27.dp))
    }

    /**
     * The RowScope receiver lets this be passed straight to a Row-based content slot. A null
     * description leaves the power icon unlabelled.
     */
    internal val `lambda$728895287`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PowerSettingsNew, null, Modifier.size(37.dp))
    }

    internal val `lambda$_281350049`: @Composable () -> Unit = {
        Text("Сменить сервер")
    }

    internal val `lambda$221336945`: @Composable TooltipScope.() -> Unit = {
        PlainTooltip(content = `lambda$_281350049`)
    }

    internal val `lambda$_1250269304`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Recycling, "Сменить сервер", Modifier.size(29.dp))
    }
}
