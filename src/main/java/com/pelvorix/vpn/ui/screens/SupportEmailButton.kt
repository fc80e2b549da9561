/*
 * Shows a settings row that opens an email app addressed to the support mailbox. If no app can
 * take the request, it shows a long toast with the same address.
 */
package com.pelvorix.vpn.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

@Composable
fun SupportEmailButton() {
    val context = LocalContext.current
    SettingsActionRow(
        title = "Написать в поддержку",
        subtitle = "support@vpn-help.example",
        icon = Icons.Outlined.MailOutline,
        modifier = Modifier.testTag("support-email"),
        onClick = {
            try {
                // ACTION_SENDTO with a mailto URI only matches apps that handle mailto. When none
                // is installed, startActivity throws ActivityNotFoundException, which the catch
                // turns into the toast.
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vpn-help.example", null)))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    "Установите почтовое приложение, чтобы написать на support@vpn-help.example",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    )
}
