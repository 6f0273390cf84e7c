/*
 * Pure functions that derive the next playback state from the current one when a clip is picked,
 * full playback is requested or the timeline is scrubbed, and that resolve the active clip.
 * Callers apply the returned values, and a null result means no change.
 */
package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip

fun buildClipPlaySelection(
    currentPlayMode: PlayMode,
    currentPlayerPosition: Long,
    activeClipId: String?,
    clip: CandidateClip,
): ClipPlaySelection {
    val safeCurrentPosition = currentPlayerPosition.coerceAtLeast(0L)
    // Resumes in place only if the same clip is already playing in clip mode and the position is
    // in the half-open range [startMs, endMs). For example, clip 2000..5000 at position 5000
    // restarts at 2000.
    val shouldResumeSameClip =
        currentPlayMode == PlayMode.CLIP &&
            activeClipId == clip.id &&
            safeCurrentPosition >= clip.startMs &&
            safeCurrentPosition < clip.endMs

    return ClipPlaySelection(
        fullResumePositionMs = if (currentPlayMode == PlayMode.FULL) safeCurrentPosition else 0L,
        activeClipId = clip.id,
        timelineFocusClipId = clip.id,
        playMode = PlayMode.CLIP,
        seekToMs = if (shouldResumeSameClip) safeCurrentPosition else clip.startMs,
    )
}

fun buildFullPlaybackTransition(
    hasSelectedVideo: Boolean,
    currentPlayMode: PlayMode,
    playerIsPlaying: Boolean,
    currentPlayerPosition: Long,
    fullResumePositionMs: Long,
): FullPlaybackTransition? {
    if (!hasSelectedVideo) {
        return null
    }

    return if (currentPlayMode == PlayMode.FULL) {
        // While full mode is already playing, the current position fills both position slots and
        // the two flags are the reverse of the other branches.
        if (playerIsPlaying) {
            val safePosition = currentPlayerPosition.coerceAtLeast(0L)
            FullPlaybackTransition(
                PlayMode.FULL,
                null,
                null,
                safePosition,
                safePosition,
                false,
                true,
            )
        } else {
            val safeResumePosition = fullResumePositionMs.coerceAtLeast(0L)
            FullPlaybackTransition(
                PlayMode.FULL,
                null,
                null,
                fullResumePositionMs,
                safeResumePosition,
                true,
                false,
            )
        }
    } else {
        // Coming from clip mode, full playback resumes where the full video was left.
        FullPlaybackTransition(
            PlayMode.FULL,
            null,
            null,
            fullResumePositionMs,
            fullResumePositionMs.coerceAtLeast(0L),
            true,
            false,
        )
    }
}

fun buildTimelineSeekState(
    hasSelectedVideo: Boolean,
    playMode: PlayMode,
    targetMs: Long,
    videoDurationMs: Long,
    clips: List<CandidateClip>,
    playerIsPlaying: Boolean,
): TimelineSeekState? {
    if (!hasSelectedVideo || playMode != PlayMode.FULL) {
        return null
    }

    // The duration is floored at the last clip end so that clips stay reachable past a short
    // reported duration, and with no clips the floor is 1 ms. For example, duration 0 with clips
    // ending at 9000 clamps targets to 0..9000.
    val safeDuration = videoDurationMs.coerceAtLeast(clips.maxOfOrNull { it.endMs } ?: 1L)
    val safeTargetMs = targetMs.coerceIn(0L, safeDuration)
    return TimelineSeekState(
        safeTargetMs = safeTargetMs,
        activeClipId = clips.firstOrNull { safeTargetMs in it.startMs..it.endMs }?.id,
        previewOverlayMs = safeTargetMs.takeUnless { playerIsPlaying },
    )
}

fun resolveClipPlaybackId(
    playMode: PlayMode,
    activeClipId: String?,
    playableClips: List<CandidateClip>,
    currentPositionMs: Long,
): String? {
    if (playMode != PlayMode.CLIP) {
        return null
    }
    // An active clip that is still playable beats position matching; otherwise the first clip
    // whose inclusive range holds the position wins, or null.
    if (activeClipId != null && playableClips.any { it.id == activeClipId }) {
        return activeClipId
    }

    return playableClips.firstOrNull {
        currentPositionMs in it.startMs..it.endMs
    }?.id
}
