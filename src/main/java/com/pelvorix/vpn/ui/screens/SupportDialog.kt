/*
 * Shows a support dialog and the coin-stack button that opens it. SupportCoinsButton only forwards
 * taps to its onClick, so the caller decides when SupportDialog is shown and passes onDismiss to
 * hide it again. The dialog lays out a header drawn with CoinsIcon, fixed text and two
 * SupportRequisite rows. Tapping a row calls copyToClipboard, whose callback stores that row's
 * label in copiedRequisite so the row swaps its caption. Spacing and text sizes switch to a
 * compact set when the available height is small or the font scale is large.
 */
package com.pelvorix.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun SupportCoinsButton(
    onClick: () -> Unit,
) {
    // Canvas adds no semantics of its own, so the content description set here is what
    // accessibility services announce for the button, inside a 48dp touch target.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = "Помочь с серверами и инфраструктурой" },
    ) {
        CoinsIcon(modifier = Modifier.fillMaxSize())
    }
}

/** Стопка из трёх монет. */
@Composable
internal fun CoinsIcon(modifier: Modifier) {
    // Geometry sits on a 28-unit grid scaled by s, fitted to the shorter side of any size: at 48dp
    // s is about 1.71dp, at 30dp about 1.07dp.
    Canvas(modifier = modifier) {
        val w = size.minDimension
        val s = w / 28f
        // Coins are drawn bottom-first, each shifted 3 units right and 6 up, so later coins paint
        // over earlier ones. Origins are (3,18), (6,12) and (9,6). The top coin's right edge
        // reaches 9+16=25, and the bottom coin's lower rim reaches 18+3+6=27, both inside 28.
        for (i in 0..2) {
            val originX = (3f + i * 3f) * s
            val originY = (18f - i * 6f) * s
            val coinW = 16f * s
            val coinH = 6f * s
            // The side band fills from the middle of the top ellipse 3 units down, which gives the
            // coin its thickness.
            drawRect(
                color = Color(0xFFA7803D),
                topLeft = Offset(originX, originY + coinH / 2),
                size = Size(coinW, 3f * s),
            )
            // In Compose, angles run clockwise from the right, so sweeping 0 to 180 traces the
            // lower half of an ellipse moved 3 units down, forming the bottom rim.
            drawArc(
                color = MeshGold,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(originX, originY + 3f * s),
                size = Size(coinW, coinH),
                style = Stroke(width = s),
            )
            // These two vertical strokes join the top ellipse's left and right ends to the ends of
            // the lower rim.
            drawLine(MeshGold, Offset(originX, originY + coinH / 2), Offset(originX, originY + coinH / 2 + 3f * s), strokeWidth = s)
            drawLine(MeshGold, Offset(originX + coinW, originY + coinH / 2), Offset(originX + coinW, originY + coinH / 2 + 3f * s), strokeWidth = s)
            // The dark filled face is drawn after the band, so it covers the band's upper half; it
            // is then outlined in gold.
            drawOval(
                color = Color(0xFF443922),
                topLeft = Offset(originX, originY),
                size = Size(coinW, coinH),
            )
            drawOval(
                color = MeshGold,
                topLeft = Offset(originX, originY),
                size = Size(coinW, coinH),
                style = Stroke(width = s),
            )
        }
    }
}

@Composable
fun SupportDialog(
    onDismiss: () -> Unit,
) {
    // Context and density are captured before Dialog, so the dialog content can use the caller's
    // values.
    val context = LocalContext.current
    val configuredDensity = LocalDensity.current
    // Holds the label of the last copied row. Each row compares against it, so with distinct
    // labels at most one row shows the copied caption. It starts as null each time SupportDialog
    // enters composition.
    var copiedRequisite by remember { mutableStateOf<String?>(null) }

    // Turning off the platform default width lets the 20dp side padding and the 400dp cap below
    // set the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Re-providing the captured density makes the dialog measure dp and text with the same
        // density and font scale that the compact test reads.
        CompositionLocalProvider(LocalDensity provides configuredDensity) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
            ) {
                // Either condition picks the smaller set, e.g. a 480dp-tall window at any font
                // scale, or a font scale of 1.3 on any window.
                val isCompactContent =
                    maxHeight < 520.dp || configuredDensity.fontScale > 1.15f
                val contentPadding = if (isCompactContent) 16.dp else 24.dp
                val headerSpacing = if (isCompactContent) 10.dp else 14.dp
                val headerTextSize = if (isCompactContent) 22.sp else 24.sp
                val bodyTextSize = if (isCompactContent) 13.sp else 14.sp
                val bodyLineHeight = if (isCompactContent) 18.sp else 20.sp

                // Height is capped at 90% of the constraint, e.g. 720dp of an 800dp window;
                // content beyond that scrolls inside the Column.
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xFF111A29),
                    modifier = Modifier
                        .widthIn(max = 400.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight * 0.9f)
                        .align(Alignment.Center),
                    border = BorderStroke(1.dp, MeshGold.copy(alpha = 0.25f)),
                ) {
                    // verticalScroll is applied before padding, so the padding scrolls along with
                    // the content.
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(contentPadding),
                        verticalArrangement = Arrangement.spacedBy(headerSpacing),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CoinsIcon(modifier = Modifier.size(30.dp))
                            Text(
                                "Помочь проекту",
                                color = MeshGold,
                                fontSize = headerTextSize,
                                fontFamily = FontFamily.Serif,
                            )
                        }
                        Text(
                            text = SUPPORT_MESSAGE,
                            color = Color(0xFFF0ECE3),
                            fontSize = bodyTextSize,
                            lineHeight = bodyLineHeight,
                        )
                        // These detail lines use fixed sizes and do not follow the compact switch.
                        Text(
                            "Всего в инфраструктуре 53 IP",
                            color = Color(0xFFF0ECE3),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        Text(
                            "Средний бюджет на сервер — около 1 300 ₽ в месяц.",
                            color = Color(0xFFF0ECE3),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                        Text(
                            "Поддержка добровольная.",
                            color = MeshMuted,
                            fontSize = 12.sp,
                        )
                        Text(
                            "Марина · Альфа-Банк",
                            color = MeshGold,
                            fontSize = 13.sp,
                        )
                        // The displayed value is spaced for reading, while the copied value has no
                        // spaces. The label given to copyToClipboard's callback must equal the one
                        // tested in copied, or the caption never switches.
                        SupportRequisite(
                            label = "Номер карты",
                            value = "2200 0000 0000 0000",
                            copied = copiedRequisite == "Номер карты",
                            onCopy = {
                                copyToClipboard(context, "Номер карты", "2200000000000000") {
                                    copiedRequisite = "Номер карты"
                                }
                            },
                        )
                        SupportRequisite(
                            label = "Телефон для перевода",
                            value = "+7 900 000 00 00",
                            copied = copiedRequisite == "Телефон для перевода",
                            onCopy = {
                                copyToClipboard(context, "Телефон для перевода", "+79000000000") {
                                    copiedRequisite = "Телефон для перевода"
                                }
                            },
                        )
                        // Closing uses the same onDismiss that Dialog calls for outside taps and
                        // back.
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.align(Alignment.End),
                        ) {
                            Text("Закрыть")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The double newline inserts a blank line between the two paragraphs of the body text.
 */
const val SUPPORT_MESSAGE =
    "Приложение работает благодаря моей оплате серверов и вашей добровольной поддержке.\n\n" +
        "Большое количество мелких переводов создаёт для меня риск блокировки карты. " +
        "Поэтому, пожалуйста, не отправляйте небольшие суммы. " +
        "Если сейчас нет возможности поддержать — просто пользуйтесь приложением."

/**
 * The label goes into ClipData as the clip's description, not into the pasted text.
 */
private fun copyToClipboard(
    context: Context,
    label: String,
    value: String,
    onCopied: () -> Unit,
) {
    val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
    // Runs only after setPrimaryClip returns, so an exception from the clipboard leaves
    // copiedRequisite unchanged.
    onCopied()
}

/** Реквизит с тапом по строке для копирования. */
@Composable
private fun SupportRequisite(
    label: String,
    value: String,
    copied: Boolean,
    onCopy: () -> Unit,
) {
    // The whole Surface is the tap target; the icon below has no click handler of its own.
    Surface(
        onClick = onCopy,
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF1B2636),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text all the width left after the icon, so a long value wraps
            // instead of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                // While copied is true, the caption swaps from the label to the copied notice,
                // with the same style.
                Text(
                    text = if (copied) "Скопировано" else label,
                    color = MeshMuted,
                    fontSize = 11.sp,
                )
                Text(
                    text = value,
                    color = Color(0xFFF0ECE3),
                    fontSize = 15.sp,
                )
            }
            // The content description includes the label, so each row's icon is announced
            // distinctly.
            Icon(
                imageVector = Icons.Outlined.ContentCopy,
                contentDescription = "Скопировать $label",
                modifier = Modifier.size(20.dp),
                tint = MeshGold,
            )
        }
    }
}
