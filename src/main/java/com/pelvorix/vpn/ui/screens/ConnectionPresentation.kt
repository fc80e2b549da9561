/*
 * Supplies presentation helpers for the connection screen: a status label, launchers that open
 * fixed web pages, and a skinned dialog that offers to open or share the site. Every launcher goes
 * through openExternal, which shows a long Toast instead of crashing when no app can handle the
 * intent. The dialog takes its colors, body text and corner radius from the skin string and falls
 * back to the Material theme for unknown skins. Both of its buttons call onDismiss before starting
 * the external activity.
 */
package com.pelvorix.vpn.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvorix.vpn.core.VpnStatus

/**
 * The label depends only on whether serverId is set. Null gives the first text, and any non-null
 * id gives the second.
 */
fun VpnStatus.protocolLabel(): String = if (serverId == null) {
    "Подбираем подключение…"
} else {
    "Защищённый канал"
}

/**
 * Each launcher builds an ACTION_VIEW intent for one fixed page and hands it to openExternal.
 */
fun openMelissaWebsite(context: Context) {
    openExternal(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://astra.example/")))
}

fun openVchsWebsite(context: Context) {
    openExternal(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn.astra.example/#android-paid")))
}

fun openVchsPrivacyPolicy(context: Context) {
    openExternal(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn.astra.example/privacy.html")))
}

/**
 * Only ActivityNotFoundException is caught. Any other exception from startActivity reaches the
 * caller.
 */
private fun openExternal(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Не найдено приложение для открытия ссылки", Toast.LENGTH_LONG).show()
    }
}

@Composable
fun MelissaWebsiteDialog(context: Context, skin: String = "original", onDismiss: () -> Unit) {
    // Each skin branch matches by exact string. An unmatched value such as the default "original"
    // falls to else, so colors come from MaterialTheme and the radius stays 28.dp, the same as
    // glass.
    val surfaceColor = when (skin) {
        "glass" -> Color(0xFF30352F)
        "night" -> Color(0xFF10251C)
        "sever" -> Color(0xFFDDE5D1)
        else -> MaterialTheme.colorScheme.surface
    }
    val textColor = when (skin) {
        "glass" -> Color(0xFFE7EDE4)
        "night" -> Color(0xFFC5EEDB)
        "sever" -> Color(0xFF2E4029)
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Body text sits in a vertical scroll so long text stays readable in a short dialog.
    val bodyText = when (skin) {
        "glass" -> "Свежая версия Астра ВПН — внизу страницы astra.example. Откройте сайт или поделитесь ссылкой с друзьями."
        "night" -> "Актуальную версию Астра ВПН можно скачать внизу страницы astra.example. Перейдите на сайт или отправьте ссылку друзьям."
        "sever" -> "Последняя версия Астра ВПН доступна внизу страницы astra.example. Откройте сайт для скачивания или поделитесь ссылкой."
        else -> "Актуальную версию Астра ВПН можно скачать внизу страницы astra.example. Откройте сайт или поделитесь ссылкой."
    }
    val shapeRadius = when (skin) {
        "glass" -> 28.dp
        "night" -> 12.dp
        "sever" -> 6.dp
        else -> 28.dp
    }
    // Both buttons close the dialog first and then launch. The confirm button wraps the share
    // intent in a chooser so the user picks the target app.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    val share = Intent(Intent.ACTION_SEND).apply {
                        // The plain-text type lets any app that accepts ACTION_SEND text appear in
                        // the chooser.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, "Астра ВПН — актуальную версию можно скачать внизу страницы: https://astra.example/")
                    }
                    openExternal(context, Intent.createChooser(share, "Поделиться"))
                },
            ) {
                Text("Поделиться", color = textColor)
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    openMelissaWebsite(context)
                },
            ) {
                Text("Перейти", color = textColor)
            }
        },
        title = { Text("Астра ВПН") },
        text = {
            Text(
                text = bodyText,
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
        shape = RoundedCornerShape(shapeRadius),
        containerColor = surfaceColor,
        titleContentColor = textColor,
        textContentColor = textColor,
    )
}
