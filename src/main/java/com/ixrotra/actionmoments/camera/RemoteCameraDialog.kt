/*
 * Shows the camera dialog while its state is visible and manages the preview player around it. An
 * ExoPlayer is built once a preview URL exists and is given each new URL. The player is released
 * when the URL goes away, when the dialog hides, or when the composable leaves. The state, the
 * callbacks, the player and the overlay and playing-state holders kept here all go to
 * RemoteCameraDialogBody.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.ui.bgLight

/**
 * The full-screen camera dialog, shown while [state] is visible. It owns the preview player of the
 * video being previewed ([RemoteCameraDialogState.playingVideoId], streamed from the camera) and
 * releases it when the preview stops or the dialog closes.
 */
@Composable
fun RemoteCameraDialog(
    state: RemoteCameraDialogState,
    onDismiss: () -> Unit,
    onSelectEntry: (String) -> Unit,
    onUseSelected: () -> Unit,
    onBrowseOtherCameras: () -> Unit,
    onPreviewVideo: (String) -> Unit,
    onConnectCamera: (RemoteCameraConnectOption) -> Unit,
    onOpenWifiSettings: () -> Unit,
) {
    // Returning early removes the remembered player from composition, so hiding the dialog
    // releases it through the DisposableEffect below.
    if (!state.visible) return
    val context = LocalContext.current
    // A null playingVideoId, or an id that is not among the videos, gives no URL and therefore no
    // player.
    val previewUrl = state.videos.firstOrNull { it.id == state.playingVideoId }?.downloadUrl
    // Keyed on whether a URL exists, not on the URL itself. Switching from one video to another
    // reuses the same player; only going to no preview drops it.
    val previewPlayer = remember(previewUrl != null) {
        if (previewUrl != null) ExoPlayer.Builder(context).build() else null
    }
    val previewOverlayInteractionToken = remember { mutableIntStateOf(0) }
    val previewOverlayVisible = remember { mutableStateOf(true) }
    val isPreviewPlaying = remember { mutableStateOf(false) }
    // Keyed on the player instance, so a player is released exactly when remember replaces or
    // drops it.
    DisposableEffect(previewPlayer) {
        onDispose { previewPlayer?.release() }
    }
    // Runs again for each new URL, replacing the media item and starting playback. With no preview
    // it only clears the playing flag.
    LaunchedEffect(previewPlayer, previewUrl) {
        if (previewPlayer != null && previewUrl != null) {
            previewPlayer.setMediaItem(MediaItem.fromUri(previewUrl))
            previewPlayer.prepare()
            previewPlayer.play()
            isPreviewPlaying.value = true
        } else {
            isPreviewPlaying.value = false
        }
    }
    // Turning off the platform default width and decorFitsSystemWindows lets the Surface fill the
    // whole screen, edge to edge.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = bgLight) {
            RemoteCameraDialogBody(
                state = state,
                onAnalyzeRemote = onUseSelected,
                onBrowseOtherCameras = onBrowseOtherCameras,
                onDismiss = onDismiss,
                previewPlayer = previewPlayer,
                previewOverlayInteractionToken = previewOverlayInteractionToken,
                previewOverlayVisible = previewOverlayVisible,
                onPreviewVideo = onPreviewVideo,
                onSelectVideo = onSelectEntry,
                onConnectCamera = onConnectCamera,
                onOpenWifiSettings = onOpenWifiSettings,
                isPreviewPlaying = isPreviewPlaying
            )
        }
    }
}
