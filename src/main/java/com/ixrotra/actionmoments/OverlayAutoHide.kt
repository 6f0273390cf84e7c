/*
 * Shows the player overlay while a video is selected and hides it after 1200 ms of uninterrupted
 * playback. With no video it stays hidden, and while paused it stays visible.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun OverlayAutoHide(
        selectedVideo: MutableState<Uri?>,
        overlayVisible: MutableState<Boolean>,
        overlayInteractionToken: MutableState<Int>,
        isPlayerPlaying: MutableState<Boolean>
) {

    // A change to any of the three keys cancels the running effect, pending delay included, and
    // starts it over, so each tap or play/pause change restarts the 1200 ms countdown.
    LaunchedEffect(selectedVideo.value, overlayInteractionToken.value, isPlayerPlaying.value) {
        if (selectedVideo.value == null) {
            overlayVisible.value = false
            return@LaunchedEffect
        }
        val token = overlayInteractionToken.value
        overlayVisible.value = true
        if (!isPlayerPlaying.value) return@LaunchedEffect
        delay(1200)
        // Hide only if there was no interaction during the delay and playback is still running
        if (token == overlayInteractionToken.value && isPlayerPlaying.value) {
            overlayVisible.value = false
        }
    }
}
