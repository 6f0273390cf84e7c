/*
 * Draws the camera dialog's parts: the top bar, a shared action button, the video browser with its
 * preview and rows, and the Wi-Fi prompt with its connect-option rows. Each one draws only from
 * its parameters and reports taps through callbacks, so the caller decides what a tap changes. In
 * the browser, tapping a row previews a video, and its radio button separately selects it for
 * analysis. The prompt builds its headline from the connection state, together with whether
 * options exist or a camera name is known.
 */
package com.ixrotra.actionmoments.camera

import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.PlaybackOverlayButton
import com.ixrotra.actionmoments.ui.accentBlue
import com.ixrotra.actionmoments.ui.cardEdge
import com.ixrotra.actionmoments.ui.textPrimary
import com.ixrotra.actionmoments.ui.textSecond

/**
 * The camera dialog's top bar: the title, "other cameras" and "analyze" (each only while
 * [showOtherCamerasAction] / [showAnalyzeAction]; analyze is enabled once a video is selected) and
 * the collapse button that closes the dialog.
 */
@Composable
internal fun RemoteCameraTopBar(
    title: String,
    analyzeEnabled: Boolean,
    showAnalyzeAction: Boolean,
    showOtherCamerasAction: Boolean,
    onAnalyze: () -> Unit,
    onBrowseOtherCameras: () -> Unit,
    onCollapse: () -> Unit,
    showCollapseAction: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The collapse button, when shown, sits before the title at the start of the bar.
        if (showCollapseAction) {
            IconButton(onClick = onCollapse) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.camera_action_collapse),
                    tint = textPrimary,
                )
            }
        }
        // weight(1f) gives the title whatever width the actions leave, so the actions keep their
        // natural size and a long title is cut to one line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (showOtherCamerasAction) {
            TextButton(onClick = onBrowseOtherCameras) {
                Text(text = stringResource(R.string.camera_action_other), color = accentBlue)
            }
        }
        if (showAnalyzeAction) {
            // Always drawn in the primary style, and stays disabled until analyzeEnabled is true.
            RemoteCameraActionButton(stringResource(R.string.camera_action_remote_analyze), analyzeEnabled, true, onAnalyze)
        }
    }
}

/** A dialog action: filled when [primary], outlined otherwise. */
@Composable
internal fun RemoteCameraActionButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // Primary buttons are filled with the accent color and white text. Secondary ones are outlined
    // with accent-colored text.
    if (primary) {
        Button(
            onClick = onClick,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = accentBlue, contentColor = Color.White),
        ) {
            Text(text = text, fontWeight = FontWeight.SemiBold)
        }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled) {
            Text(text = text, color = accentBlue, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The camera's videos: the preview of the video being played on top (a placeholder until one is
 * tapped), then the list. Tapping a video previews it; its radio button selects it for analysis.
 * Tapping the preview toggles its playback; the play/pause button shows while the overlay is
 * visible.
 */
@Composable
internal fun CameraVideoBrowser(
    videos: List<CameraVideoItem>,
    selectedVideoId: String?,
    playingVideoId: String?,
    isPreviewPlaying: Boolean,
    previewOverlayVisible: Boolean,
    previewPlayer: ExoPlayer?,
    onPreviewVideo: (String) -> Unit,
    onTogglePreviewPlayback: () -> Unit,
    onSelectVideo: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A fixed 16:9 preview sits on top, and the list below takes the remaining height.
    Column(modifier = modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tappable only while a video is previewed and a player exists, so tapping the placeholder
        // does nothing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF1E252B))
                .clickable(enabled = playingVideoId != null && previewPlayer != null, onClick = onTogglePreviewPlayback),
            contentAlignment = Alignment.Center,
        ) {
            if (playingVideoId != null && previewPlayer != null) {
                // useController is off, so the player's built-in controls never appear. Playback
                // is toggled by tapping the box or the overlay button.
                AndroidView(
                    factory = { context ->
                        PlayerView(context).also { view ->
                            view.useController = false
                            // update assigns the player again on each recomposition, so a newly
                            // built player is attached to the existing view.
                            view.player = previewPlayer
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { view -> view.player = previewPlayer },
                )
                // The caller decides when the overlay shows. Its button toggles playback just like
                // tapping the box.
                if (previewOverlayVisible) {
                    PlaybackOverlayButton(
                        isPlaying = isPreviewPlaying,
                        enabled = true,
                        onClick = onTogglePreviewPlayback,
                        buttonSize = 48.dp,
                    )
                }
            } else {
                Text(text = stringResource(R.string.camera_video_preview_placeholder), color = Color(0xFFB8C0C8))
            }
        }
        // weight(1f) gives the list the height left under the preview, and the list scrolls within
        // it.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by video id, so a row keeps its identity when the list changes. The
            // ids must be unique, because LazyColumn rejects duplicate keys.
            items(items = videos, key = { it.id }) { video ->
                CameraVideoRow(
                    video = video,
                    selected = video.id == selectedVideoId,
                    playing = video.id == playingVideoId,
                    onPreview = { onPreviewVideo(video.id) },
                    onSelect = { onSelectVideo(video.id) },
                )
            }
        }
    }
}

/**
 * One video row. Tapping the row previews the video, and the radio button selects it. playing
 * tints the background and selected thickens the border in the accent color; the two are
 * independent, so one row can show both.
 */
@Composable
private fun CameraVideoRow(
    video: CameraVideoItem,
    selected: Boolean,
    playing: Boolean,
    onPreview: () -> Unit,
    onSelect: () -> Unit,
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(10.dp)
    // Duration and size are added as soon as the camera has reported them.
    val details = listOfNotNull(
        video.durationMs?.let { DateUtils.formatElapsedTime(it / 1000L) },
        video.fileSizeBytes?.let { Formatter.formatShortFileSize(context, it) },
    ).joinToString(" · ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (playing) Color(0x1A2A5C8A) else Color(0xFFFBFAF8), shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) accentBlue else cardEdge, shape)
            .clickable(onClick = onPreview)
            .padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 96×54 (16:9) thumbnail, cropped to fill. A video icon shows until a bitmap is
        // available.
        Box(
            modifier = Modifier
                .size(width = 96.dp, height = 54.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFFD8D3CB)),
            contentAlignment = Alignment.Center,
        ) {
            val thumbnail = video.thumbnailBitmap
            if (thumbnail != null) {
                Image(
                    bitmap = thumbnail.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(imageVector = Icons.Outlined.Videocam, contentDescription = null, tint = textSecond)
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = video.displayName,
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Videos without a capture time show the no-date text instead of an empty line.
            Text(
                text = video.capturedAtLabel ?: stringResource(R.string.camera_video_no_date),
                color = textSecond,
                fontSize = 12.sp,
                maxLines = 1,
            )
            // details is empty only when neither duration nor size is known. For example, a
            // durationMs of 125000 alone gives formatElapsedTime(125), which is "02:05".
            if (details.isNotEmpty()) {
                Text(text = details, color = textSecond, fontSize = 12.sp, maxLines = 1)
            }
        }
        // The radio button has its own click, which selects the video without previewing it.
        RadioButton(selected = selected, onClick = onSelect)
    }
}

/**
 * Shown while no videos are listed: the connection state, the session's [message], the cameras that
 * can be joined (tap to connect), a searching indicator, the connection checklist, the system Wi-Fi
 * action and "later", which closes the dialog.
 */
@Composable
internal fun RemoteCameraWifiPrompt(
    state: RemoteCameraConnectionState,
    message: String,
    cameraDisplayName: String?,
    connectableCameras: List<RemoteCameraConnectOption>,
    showScanningIndicator: Boolean,
    showConnectionChecklist: Boolean,
    showWifiAction: Boolean,
    onDismiss: () -> Unit,
    onConnectCamera: (RemoteCameraConnectOption) -> Unit,
    onOpenWifiSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // CONNECTABLE splits on whether any option can be tapped, and CONNECTED splits on whether the
    // camera's name is known. For example, CONNECTABLE with an empty option list shows the
    // "visible" label, not the "actionable" one.
    val stateLabel = when (state) {
        RemoteCameraConnectionState.DISCONNECTED -> stringResource(R.string.camera_state_disconnected)
        RemoteCameraConnectionState.CONNECTABLE -> if (connectableCameras.isNotEmpty()) {
            stringResource(R.string.camera_state_actionable)
        } else {
            stringResource(R.string.camera_state_visible)
        }
        RemoteCameraConnectionState.CONNECTED -> if (cameraDisplayName != null) {
            stringResource(R.string.camera_state_connected_named)
        } else {
            stringResource(R.string.camera_state_connected)
        }
    }
    // The whole prompt scrolls, since the option list and the checklist together can be taller
    // than the screen.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is accent-colored only while connected.
            Icon(
                imageVector = Icons.Outlined.Videocam,
                contentDescription = stringResource(R.string.cd_camera_icon),
                tint = if (state == RemoteCameraConnectionState.CONNECTED) accentBlue else textSecond,
                modifier = Modifier.size(28.dp),
            )
            Column {
                Text(text = stateLabel, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The camera name appears under the label only when connected and a name is known,
                // matching the named CONNECTED label.
                if (state == RemoteCameraConnectionState.CONNECTED && cameraDisplayName != null) {
                    Text(text = cameraDisplayName, color = textSecond, fontSize = 13.sp)
                }
            }
        }
        Text(text = message, color = textSecond)
        if (showScanningIndicator) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = accentBlue)
                Text(text = stringResource(R.string.camera_options_waiting), color = textSecond, fontSize = 13.sp)
            }
        }
        // The heading and the rows appear only when there are options. Each row passes its own
        // option to onConnectCamera.
        if (connectableCameras.isNotEmpty()) {
            Text(
                text = stringResource(R.string.camera_options_actionable),
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            connectableCameras.forEach { option ->
                ConnectOptionRow(option = option, onClick = { onConnectCamera(option) })
            }
        }
        if (showConnectionChecklist) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = stringResource(R.string.camera_checklist_step1), color = textPrimary, fontSize = 13.sp)
                Text(text = stringResource(R.string.camera_checklist_step2), color = textPrimary, fontSize = 13.sp)
                Text(text = stringResource(R.string.camera_checklist_step3), color = textPrimary, fontSize = 13.sp)
            }
        }
        // The system Wi-Fi action is the primary button when shown. The outlined "later" button is
        // always shown and calls onDismiss.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (showWifiAction) {
                RemoteCameraActionButton(stringResource(R.string.camera_wifi_action_system), true, true, onOpenWifiSettings)
            }
            RemoteCameraActionButton(stringResource(R.string.camera_dismiss_later), true, false, onDismiss)
        }
    }
}

@Composable
private fun ConnectOptionRow(
    option: RemoteCameraConnectOption,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The whole row is the tap target for connecting to this option.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0xFFFBFAF8), shape)
            .border(1.dp, cardEdge, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = Icons.Outlined.Wifi, contentDescription = null, tint = accentBlue)
        Column(modifier = Modifier.weight(1f)) {
            Text(text = option.cameraDisplayName, color = textPrimary, fontWeight = FontWeight.SemiBold)
            // A camera found over BLE has no hotspot name until its Wi-Fi is up.
            val detail = option.statusMessage
                ?: option.ssid?.let { "${stringResource(R.string.camera_wifi_label)}: $it" }
                ?: stringResource(R.string.camera_wifi_pending)
            // statusMessage wins even when an SSID is known. Otherwise the SSID shows after the
            // Wi-Fi label, and with neither the pending text shows. For example, ssid "X" with no
            // statusMessage shows the label followed by ": X".
            Text(text = detail, color = textSecond, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
