/*
 * Wraps clip selection as a plain function value: construction captures the player, the lock flag
 * and five pieces of Compose state, and each invocation hands all of them, together with the
 * chosen clip, to chooseClipAndPlay.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import com.ixrotra.actionmoments.model.CandidateClip

/**
 * playbackLocked is a Boolean fixed at construction, not observed state, so a changed lock needs a
 * new instance.
 */
internal class ClipChooser(
    private val playbackLocked: Boolean,
    private val player: ExoPlayer,
    private val playMode: MutableState<PlayMode>,
    private val activeClipId: MutableState<String?>,
    private val fullResumePositionMs: MutableLongState,
    private val timelineFocusClipId: MutableState<String?>,
    private val currentPositionMs: MutableLongState,
) : (CandidateClip) -> Unit {
    override fun invoke(clip: CandidateClip) {
        chooseClipAndPlay(
            playbackLocked = playbackLocked,
            player = player,
            playModeState = playMode,
            activeClipIdState = activeClipId,
            fullResumePositionMsState = fullResumePositionMs,
            timelineFocusClipIdState = timelineFocusClipId,
            currentPositionMsState = currentPositionMs,
            clip = clip,
        )
    }
}
