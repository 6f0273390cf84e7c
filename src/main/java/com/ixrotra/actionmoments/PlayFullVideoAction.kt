/*
 * Binds the player, the lock flag and the playback Compose states into a no-argument callback that
 * calls playOrPauseFullVideo with them. playbackLocked is a plain Boolean copied at construction,
 * so a later change to the lock is not seen until a new instance is built. The state holders are
 * passed through, so their current values are available whenever the call runs.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayFullVideoAction(
    private val playbackLocked: Boolean,
    private val player: ExoPlayer,
    private val selectedVideo: MutableState<Uri?>,
    private val playMode: MutableState<PlayMode>,
    private val fullResumePositionMs: MutableLongState,
    private val activeClipId: MutableState<String?>,
    private val timelineFocusClipId: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        playOrPauseFullVideo(
            playbackLocked = playbackLocked,
            player = player,
            selectedVideoState = selectedVideo,
            playModeState = playMode,
            fullResumePositionMsState = fullResumePositionMs,
            activeClipIdState = activeClipId,
            timelineFocusClipIdState = timelineFocusClipId,
        )
    }
}
