/*
 * Provides the building blocks of the dark settings screens: a colour palette, a MaterialTheme
 * wrapper, a header, titled section cards, action and switch rows, a version footer and an app
 * icon for split-tunnel lists. A section lays out the caller's column content inside a rounded
 * surface, and the full-width rows stack inside that content. Every composable here other than the
 * theme wrapper reads its colours from the top-level vals rather than from MaterialTheme, so
 * changing the scheme alone does not recolour them. Typography always comes from the enclosing
 * MaterialTheme.
 */
package com.pelvorix.vpn.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.pelvorix.vpn.BuildConfig
import com.pelvorix.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The settings palette, the same dark scheme MainActivity gives the app.
val settingsBackground = Color(0xFF07080D)
val settingsSurface = Color(0xFF12141C)
val settingsInk = Color(0xFFEEF0F6)
val settingsMuted = Color(0xFF9AA0B4)
/**
 * settingsGold is the primary colour; text drawn on it uses the dark 0xFF211506, as the theme's
 * onPrimary and the emphasized action pill both show.
 */
val settingsGold = Color(0xFFF2B15A)
val settingsCyan = Color(0xFF4CC9F0)

// The website home screen's accents.
val WebsiteMuted = Color(0xFF9AA0B4)
val WebsiteAmber = Color(0xFFFFAD54)

/**
 * The bare name inside background() has no call parentheses, so it resolves to the Color val
 * rather than to this function and does not recurse.
 */
fun Modifier.settingsBackground(): Modifier = background(settingsBackground)

/** Dark settings colours around [content]; the typography stays the caller's. */
@Composable
fun PremiumSettingsTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is replaced; typography and shapes come from any enclosing
    // MaterialTheme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = settingsGold,
            onPrimary = Color(0xFF211506),
            secondary = settingsCyan,
            background = settingsBackground,
            onBackground = settingsInk,
            surface = settingsSurface,
            onSurface = settingsInk,
        ),
        content = content,
    )
}

/** Back arrow and title; [testTag] marks the back button. */
@Composable
fun SettingsHeader(title: String, onBack: () -> Unit, testTag: String = "settings-back") {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag(testTag), content = premiumSettingsBackIcon)
        // weight(1f) gives the title the width left after the back button, so a long title wraps
        // instead of pushing the button aside.
        Text(title, Modifier.weight(1f), color = settingsInk, style = MaterialTheme.typography.headlineSmall)
    }
}

@Composable
fun SettingsSection(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = settingsGold, style = MaterialTheme.typography.titleSmall)
        // No subtitle line is laid out when subtitle is null.
        subtitle?.let { Text(it, color = settingsMuted, style = MaterialTheme.typography.bodySmall) }
        // The caller's content runs in a ColumnScope inside the card, with 16dp padding and 12dp
        // between children.
        Surface(shape = RoundedCornerShape(18.dp), color = settingsSurface) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

/** A tappable row; [actionText] shows the action at its end, filled when [emphasized]. */
@Composable
fun SettingsActionRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    actionText: String? = null,
    emphasized: Boolean = false,
    onClick: () -> Unit,
) {
    // One alpha dims the icon, title, subtitle and action together; for example, a disabled row
    // draws gold at 0.45 opacity and ignores clicks.
    val alpha = if (enabled) 1f else 0.45f
    // heightIn keeps the row at least 48dp tall even when it has no subtitle.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text beside it carries the
        // meaning.
        icon?.let { Icon(it, null, Modifier.size(22.dp), tint = settingsGold.copy(alpha = alpha)) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = settingsInk.copy(alpha = alpha), style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = settingsMuted.copy(alpha = alpha), style = MaterialTheme.typography.bodySmall) }
        }
        actionText?.let {
            Surface(
                shape = RoundedCornerShape(50),
                color = if (emphasized) settingsGold.copy(alpha = alpha) else Color.Transparent,
            ) {
                Text(
                    it,
                    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (emphasized) Color(0xFF211506) else settingsGold.copy(alpha = alpha),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** A switch row; a [readOnly] row shows its state and ignores taps. */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is the toggle target and calls onCheckedChange with the opposite of checked; a
    // readOnly row disables the toggle while the Switch below keeps its enabled look.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(checked, enabled = enabled && !readOnly, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = settingsInk, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = settingsMuted, style = MaterialTheme.typography.bodySmall)
        }
        // With a null onCheckedChange the Switch takes no taps of its own, so each tap is handled
        // once, by the row.
        Switch(checked, null, enabled = enabled)
    }
}

@Composable
fun SettingsVersionFooter() {
    // Joins the app name resource and the build's version name with a space, for example an app
    // name and "1.4" give the app name followed by " 1.4".
    Text(
        "${stringResource(R.string.app_name)} ${BuildConfig.VERSION_NAME}",
        Modifier.fillMaxWidth(),
        color = settingsMuted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The app's launcher icon, loaded off the main thread; a plain tile while loading or missing. */
@Composable
fun SplitTunnelAppIcon(app: RoutingApp, size: Dp) {
    val context = LocalContext.current
    // Keyed on packageName, so a new package restarts loading; the state is not reset, so the
    // earlier icon stays until the new result is assigned.
    val icon by produceState<ImageBitmap?>(null, app.packageName) {
        value = withContext(Dispatchers.IO) {
            // A package that is not installed makes getApplicationIcon throw; runCatching turns
            // that into null, which shows the placeholder.
            runCatching {
                context.packageManager.getApplicationIcon(app.packageName).toBitmap().asImageBitmap()
            }.getOrNull()
        }
    }
    // The placeholder is the same size, so rows keep their layout whether or not the icon loads.
    icon?.let { Image(it, app.label, Modifier.size(size)) }
        ?: Box(Modifier.size(size).background(settingsMuted.copy(alpha = 0.25f), RoundedCornerShape(10.dp)))
}
