/*
 * Builds a Compose disposable-effect body that ties player pause and resume, and camera Wi-Fi
 * refresh, to a lifecycle owner. The returned lambda registers an observer that forwards each
 * lifecycle event to onLifecycleEvent. On stop, that function saves the position and playing flag
 * into shared states. On start, it reloads the video from those states and refreshes the camera
 * Wi-Fi state. The saved values only matter when a stop comes before the next start.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.camera.RemoteCameraSession

internal fun appScreenLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    remoteCameraSession: RemoteCameraSession,
    resumePlayerPositionMsState: MutableLongState,
    resumePlayerWasPlayingState: MutableState<Boolean>
): DisposableEffectScope.() -> DisposableEffectResult = {
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(
            activePlayerVideo,
            player,
            remoteCameraSession,
            resumePlayerPositionMsState,
            resumePlayerWasPlayingState,
            source,
            event
        )
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
        // Removing the observer on dispose stops it from acting after the effect is disposed. The
        // observer captured this effect's video, player and states.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun onLifecycleEvent(
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    remoteCameraSession: RemoteCameraSession,
    resumePlayerPositionMsState: MutableLongState,
    resumePlayerWasPlayingState: MutableState<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    if (event == Lifecycle.Event.ON_STOP && activePlayerVideo != null) {
        // Negative positions are clamped to zero, so the saved value is always a valid seek
        // target.
        resumePlayerPositionMsState.longValue = player.currentPosition.coerceAtLeast(0L)
        resumePlayerWasPlayingState.value = player.isPlaying
        if (player.isPlaying) {
            player.pause()
        }
    }
    if (event == Lifecycle.Event.ON_START && activePlayerVideo != null) {
        player.setMediaItem(MediaItem.fromUri(activePlayerVideo), resumePlayerPositionMsState.longValue)
        player.prepare()
        player.seekTo(resumePlayerPositionMsState.longValue)
        if (resumePlayerWasPlayingState.value) {
            player.playWhenReady = true
            player.play()
        } else {
            player.pause()
        }
    }
    // The Wi-Fi refresh runs on every start, even when no video is active.
    if (event == Lifecycle.Event.ON_START) {
        remoteCameraSession.refreshConnectedCameraWifiState()
    }
}
