/*
 * Compose UI for in-app updates: it checks for a newer release, offers to download it, shows
 * download progress and opens installation. UpdatePanel reads two shared flows,
 * UpdateDownloads.state and AppUpdates.available, and decides whether to show the progress card or
 * the offer of a newer release. Button presses go either to UpdateDownloads or to a refresh
 * coroutine. UpdateSettingsScreen wraps the panel in a scrolling settings layout with back
 * handling, and DownloadProgressCard draws one layout per download stage.
 */
package com.pelvorix.vpn.update

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelvorix.vpn.ui.screens.PremiumSettingsTheme
import com.pelvorix.vpn.ui.screens.SettingsHeader
import com.pelvorix.vpn.ui.screens.settingsBackground
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun UpdatePanel() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()

    // Keyed on context, so initialize and cached run once per context and are not repeated on
    // every recomposition; the returned true is only there to give the block a value.
    remember(context) {
        UpdateDownloads.initialize(context)
        AppUpdates.cached(context)
        true
    }
    val downloadState by UpdateDownloads.state.collectAsState()
    val available by AppUpdates.available.collectAsState()

    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Blocks a second install tap while installReady is still running; the finally block below
    // clears it.
    var openingInstaller by remember { mutableStateOf(false) }
    // Holds the release chosen while the permission dialog is open. The launcher callback starts
    // it whether or not permission was granted, then clears it.
    var pendingDownloadRelease by remember { mutableStateOf<Release?>(null) }
    // Read once when the panel enters composition and changed afterwards only by the permission
    // callback, so a change made later in system settings is not seen while this composition
    // lives.
    var notificationsEnabled by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    var autoDownloads by remember(context) {
        mutableStateOf(UpdateDownloads.automaticDownloadsEnabled(context))
    }
    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationsEnabled = granted
        pendingDownloadRelease?.let { release ->
            UpdateDownloads.start(context, release)
        }
        pendingDownloadRelease = null
    }
    // Shared by the check button (false) and the error card's retry (true). A retry starts the
    // download at once, while a plain check only schedules a prefetch, telling it whether the
    // screen is at least RESUMED. Calls are ignored while a check is running or the download is
    // busy.
    val refresh = { retryDownload: Boolean ->
        if (!checking && !downloadState.busy) {
            scope.launch {
                checking = true
                message = "Проверяем наличие обновления…"
                try {
                    // A null result counts as already up to date in the message below.
                    val release = AppUpdates.check(context, true, false)
                    if (release != null) {
                        if (retryDownload) {
                            UpdateDownloads.start(context, release)
                        } else {
                            UpdateDownloads.schedulePrefetch(
                                context,
                                release,
                                lifecycle.currentState.isAtLeast(
                                    Lifecycle.State.RESUMED
                                ),
                            )
                        }
                    }
                    // After a retry that found a release, the text is cleared because the progress
                    // card now reports the status.
                    message = when {
                        retryDownload && release != null -> null
                        release != null -> "Доступна версия ${release.name}"
                        else -> "Установлена актуальная версия"
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so that leaving composition cancels the coroutine
                    // instead of showing the failure message.
                    throw cause
                } catch (error: Exception) {
                    message = "Не удалось проверить обновления. Попробуйте позже."
                } finally {
                    // Runs on success, failure and cancellation alike; otherwise the check button
                    // would stay disabled.
                    checking = false
                }
            }
        }
    }

    Text("Обновление приложения", style = MaterialTheme.typography.titleMedium)
    // Missing codes count as 0. If code 42 is available while the state holds a READY release with
    // code 41, this is true and the offer replaces the card. If both are 42, it is false and the
    // card stays.
    val updateAvailable = !downloadState.busy &&
        (available?.code ?: 0L) > (downloadState.release?.code ?: 0L)
    // This condition and the one at 140 are exact opposites, so the card and the offer are never
    // shown together; the offer still needs a non-null release.
    if (downloadState.stage != DownloadStage.IDLE && !updateAvailable) {
        DownloadProgressCard(
            status = downloadState,
            onCancel = { UpdateDownloads.cancel(context) },
            onInstall = {
                if (!openingInstaller) {
                    openingInstaller = true
                    scope.launch {
                        try {
                            UpdateDownloads.installReady(context)
                        } finally {
                            openingInstaller = false
                        }
                    }
                }
            },
            onRetry = { refresh(true) },
            retryEnabled = !checking,
        )
    }
    if (downloadState.stage == DownloadStage.IDLE || updateAvailable) {
        val release = available
        if (release != null) {
            Text("Доступна версия ${release.name}")
            Button(
                onClick = {
                    // Without notifications, ask first; the download starts once the answer arrives.
                    if (!notificationsEnabled) {
                        pendingDownloadRelease = release
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        UpdateDownloads.start(context, release)
                    }
                },
            ) { Text("Скачать обновление") }
            // Hint text depends on whether automatic downloads are enabled for this context.
            Text(
                text = if (autoDownloads) {
                    "Чтобы начать сейчас, нажмите «Скачать обновление»."
                } else {
                    "После нажатия «Скачать обновление» приложение можно свернуть."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Shown only while some download stage is active, so the user knows where the status will
    // appear without notifications.
    if (!notificationsEnabled && downloadState.stage != DownloadStage.IDLE) {
        Text(
            "Уведомления отключены. Статус загрузки останется здесь, а готовое обновление будет доступно по значку со стрелкой вниз на главном экране.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    message?.let {
        Text(it, style = MaterialTheme.typography.bodySmall)
    }
    // Enabled under the same conditions that refresh checks, so a tap while disabled could not
    // have started a check anyway.
    OutlinedButton(onClick = { refresh(false) }, enabled = !checking && !downloadState.busy) {
        // The spinner and its spacer appear only during a check, in front of the label.
        if (checking) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(if (checking) "Проверяем…" else "Проверить обновления")
    }
}

@Composable
fun UpdateSettingsScreen(onBack: () -> Unit) {
    // Intercepts system back and hands it to the same callback the header uses.
    BackHandler(onBack = onBack)
    PremiumSettingsTheme {
        Column(
            Modifier.fillMaxSize().settingsBackground().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SettingsHeader("Приложение", onBack)
            UpdatePanel()
        }
    }
}

/**
 * Draws the card contents for one status snapshot; IDLE draws nothing inside the card, and
 * UpdatePanel does not show the card at IDLE.
 */
@Composable
fun DownloadProgressCard(
    status: DownloadStatus,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    retryEnabled: Boolean = true,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (status.stage) {
                DownloadStage.DOWNLOADING -> {
                    Text(
                        "Скачиваем обновление · ${status.percent}%",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // With no bytes received yet, an indeterminate bar is shown instead of a 0%
                    // one.
                    if (status.bytes == 0L) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(
                            progress = { status.percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Uses decimal megabytes and the Russian locale, so 12,345,678 bytes shows as
                    // 12,3; a missing release size shows as 0,0.
                    Text(
                        String.format(
                            Locale.forLanguageTag("ru"),
                            "Скачано %.1f из %.1f МБ",
                            status.bytes / 1_000_000.0,
                            (status.release?.size ?: 0L) / 1_000_000.0,
                        ),
                    )
                    Text(
                        "Загрузка продолжится в фоне.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onCancel) { Text("Отменить") }
                }
                DownloadStage.VERIFYING -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text("Проверяем обновление…")
                    }
                    Text(
                        "Файл скачан. Проверяем целостность и подпись приложения.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                DownloadStage.READY -> {
                    Text("Обновление готово", style = MaterialTheme.typography.titleSmall)
                    // READY also shows any message from the status, such as a note added after
                    // verification.
                    Text("Версия ${status.release?.name} скачана и проверена.")
                    status.message?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                    Button(onClick = onInstall) { Text("Открыть установку") }
                }
                DownloadStage.ERROR -> {
                    // Falls back to a generic text when the status carries no message.
                    Text(status.message ?: "Загрузка прервалась.")
                    // retryEnabled is false while UpdatePanel is running a check, so a retry
                    // cannot overlap it.
                    Button(onClick = onRetry, enabled = retryEnabled) { Text("Повторить") }
                }
                DownloadStage.IDLE -> Unit
            }
        }
    }
}
