/*
 * Renders the full-screen body of the remote camera dialog from a RemoteCameraDialogState, showing
 * one of three contents under a fixed top bar: a loading spinner, a video browser, or a Wi-Fi and
 * connection prompt. Loading is checked before videos, and the prompt appears only when neither
 * applies. Preview playback and overlay state live in MutableState objects owned by the caller.
 * The browser callbacks write into them directly, so the caller sees every change. Each preview
 * interaction forces the overlay visible and increments the interaction token.
 */
package com.ixrotra.actionmoments.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.textPrimary
import com.ixrotra.actionmoments.ui.textSecond

/**
 * Holds no state of its own beyond the caller's MutableStates, and every user action leaves
 * through one of the callback parameters.
 */
@Composable
internal fun RemoteCameraDialogBody(
    state: RemoteCameraDialogState,
    onAnalyzeRemote: () -> Unit,
    onBrowseOtherCameras: () -> Unit,
    onDismiss: () -> Unit,
    previewPlayer: ExoPlayer?,
    previewOverlayInteractionToken: MutableState<Int>,
    previewOverlayVisible: MutableState<Boolean>,
    onPreviewVideo: (String) -> Unit,
    onSelectVideo: (String) -> Unit,
    onConnectCamera: (RemoteCameraConnectOption) -> Unit,
    onOpenWifiSettings: () -> Unit,
    isPreviewPlaying: MutableState<Boolean>
) {
    // The status bar and navigation bar paddings keep the top bar and content clear of the system
    // bars while the column fills the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Arguments are positional, so their order must match the parameter list of
        // RemoteCameraTopBar. The selection flag is true only when selectedVideoId is non-null,
        // and the same videos.isNotEmpty() value fills two consecutive slots.
        RemoteCameraTopBar(
            stringResource(R.string.camera_dialog_title),
            state.selectedVideoId != null,
            state.videos.isNotEmpty(),
            state.videos.isNotEmpty(),
            onAnalyzeRemote,
            onBrowseOtherCameras,
            onDismiss,
            true
        )

        // weight(1f) hands this box all the height left below the top bar.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Because loading is tested first, the spinner replaces the browser while loading is
            // true, even if videos are already present in state.
            if (state.loading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                        if (state.connectionState == RemoteCameraConnectionState.CONNECTED) {
                            // With a non-null cameraDisplayName the named string is formatted with
                            // that name; otherwise the generic connected title is used.
                            val loadingTitle = state.cameraDisplayName?.let {
                                stringResource(R.string.camera_loading_connected_named, it)
                            } ?: stringResource(R.string.camera_loading_connected)
                            Text(
                                text = loadingTitle,
                                color = textPrimary,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                        }
                        // A non-null state.message always wins. Without one, the text depends on
                        // the connection: fetching media when CONNECTED, reading media in any
                        // other state.
                        Text(
                            text = state.message ?: if (state.connectionState == RemoteCameraConnectionState.CONNECTED) {
                                stringResource(R.string.camera_loading_fetching_media)
                            } else {
                                stringResource(R.string.camera_loading_reading_media)
                            },
                            color = textSecond
                        )
                        // The option to browse other cameras is offered during loading only once a
                        // camera is connected.
                        if (state.connectionState == RemoteCameraConnectionState.CONNECTED) {
                            Spacer(modifier = Modifier.height(8.dp))
                            RemoteCameraActionButton(
                                stringResource(R.string.camera_action_other),
                                true,
                                false,
                                onBrowseOtherCameras
                            )
                        }
                    }
                }
            } else if (state.videos.isNotEmpty()) {
                // Reading .value here makes this composable recompose whenever the playing or
                // overlay flags change.
                CameraVideoBrowser(
                    state.videos,
                    state.selectedVideoId,
                    state.playingVideoId,
                    isPreviewPlaying.value,
                    previewOverlayVisible.value,
                    previewPlayer,
                    remember(previewOverlayInteractionToken, previewOverlayVisible, onPreviewVideo) {
                        { videoId: String ->
                            onPreviewVideo(videoId)
                            // Opening a preview also shows the overlay and bumps the token, for
                            // example from 3 to 4. Each new preview therefore produces a fresh
                            // token value even when the overlay was already visible.
                            previewOverlayVisible.value = true
                            previewOverlayInteractionToken.value = previewOverlayInteractionToken.value + 1
                        }
                    },
                    {
                        // Toggle playback of the preview and keep the overlay shown after the interaction
                        val player = previewPlayer
                        // With no player the playing flag stays as it was, but the overlay is
                        // still shown and the token still increments.
                        if (player != null) {
                            if (isPreviewPlaying.value) player.pause() else player.play()
                            // The flag is flipped after the call so it tracks the player. If the
                            // preview was playing, the player pauses and the flag becomes false.
                            isPreviewPlaying.value = !isPreviewPlaying.value
                        }
                        previewOverlayVisible.value = true
                        previewOverlayInteractionToken.value = previewOverlayInteractionToken.value + 1
                    },
                    onSelectVideo,
                    Modifier.fillMaxSize()
                )
            } else {
                // Reached when not loading and the video list is empty. A null message falls back
                // to the default message string.
                RemoteCameraWifiPrompt(
                    state = state.connectionState,
                    message = state.message ?: stringResource(R.string.camera_message_default),
                    cameraDisplayName = state.cameraDisplayName,
                    connectableCameras = state.connectableCameras,
                    showScanningIndicator = state.showScanningIndicator,
                    showConnectionChecklist = state.showConnectionChecklist,
                    showWifiAction = state.showWifiAction,
                    onDismiss = onDismiss,
                    onConnectCamera = onConnectCamera,
                    onOpenWifiSettings = onOpenWifiSettings,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
