/*
 * Polls the player while a video is active and publishes its position. It also keeps the clip
 * selection and the clip bounds in sync. Each pass writes the position state and replaces a stale
 * active clip id in clip mode. In full mode it updates the timeline focus to the clip under the
 * playhead. In clip mode it applies the seek, pause or play that PlaybackController decides for
 * the active range.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.PlaybackController
import kotlinx.coroutines.delay

internal suspend fun appScreenPlaybackLoop(
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    playableClips: List<CandidateClip>,
    clips: SnapshotStateList<CandidateClip>,
    activeRange: Pair<Long, Long>?,
    playbackController: PlaybackController,
    currentPositionMsState: MutableLongState,
    playModeState: MutableState<PlayMode>,
    activeClipIdState: MutableState<String?>,
    timelineFocusClipIdState: MutableState<String?>,
    clipLoopState: MutableState<Boolean>
) {
    // The condition never changes inside the loop. A non-null video keeps the loop running until
    // the coroutine is cancelled at the delay, and a null video skips it entirely.
    while (activePlayerVideo != null) {
        val pos = player.currentPosition.coerceAtLeast(0L)
        currentPositionMsState.longValue = pos
        if (playModeState.value == PlayMode.CLIP && activeClipIdState.value != null &&
            playableClips.none { it.id == activeClipIdState.value }
        ) {
            // Take clips at 0–5000 and 8000–12000. At pos 9000 the second clip is chosen. At pos
            // 6000 no clip contains the position, so the first clip is used. The id becomes null
            // when there are no playable clips.
            val fallback = playableClips.firstOrNull { pos in it.startMs..it.endMs } ?: playableClips.firstOrNull()
            activeClipIdState.value = fallback?.id
        }
        if (playModeState.value == PlayMode.FULL) {
            timelineFocusClipIdState.value = clips.firstOrNull { pos in it.startMs..it.endMs }?.id
        }
        if (playModeState.value == PlayMode.CLIP && activeRange != null) {
            val (startMs, endMs) = activeRange
            val decision = playbackController.decideClipBoundary(
                currentPositionMs = pos,
                clipStartMs = startMs,
                clipEndMs = endMs,
                loopEnabled = clipLoopState.value,
                wasPlaying = player.isPlaying
            )
            decision.seekToMs?.let { player.seekTo(it) }
            if (decision.pause) player.pause()
            if (decision.resumePlay) player.play()
        }
        // Poll the player roughly 30 times per second.
        delay(33L)
    }
}
