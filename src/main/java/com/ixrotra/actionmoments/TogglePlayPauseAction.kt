/*
 * Binds the active video, the lock flag, the player and the overlay states into a no-argument
 * callback that calls toggleVideoPlayPause. activePlayerVideo and playbackLocked are fixed at
 * construction, so later changes to either are not seen unless a new instance is built.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class TogglePlayPauseAction(
    private val activePlayerVideo: Uri?,
    private val playbackLocked: Boolean,
    private val player: ExoPlayer,
    private val overlayInteractionToken: MutableState<Int>,
    private val overlayVisible: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        toggleVideoPlayPause(
            activePlayerVideo = activePlayerVideo,
            playbackLocked = playbackLocked,
            player = player,
            overlayInteractionTokenState = overlayInteractionToken,
            overlayVisibleState = overlayVisible,
        )
    }
}
