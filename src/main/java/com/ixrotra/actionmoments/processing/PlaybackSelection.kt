package com.ixrotra.actionmoments.processing

import com.ixrotra.actionmoments.PlayMode

/**
 * What choosing a clip sets on the screen (see buildClipPlaySelection): the full-video position to
 * come back to, the clip that plays and is focused on the timeline, the mode, and where the player
 * seeks.
 */
data class ClipPlaySelection(
    val fullResumePositionMs: Long,
    val activeClipId: String?,
    val timelineFocusClipId: String?,
    val playMode: PlayMode,
    val seekToMs: Long,
)

/**
 * One step of the full-video play/pause button (see buildFullPlaybackTransition): the new mode and
 * clip focus, the saved full-video position, the seek target, and whether to start or pause.
 */
data class FullPlaybackTransition(
    val playMode: PlayMode,
    val activeClipId: String?,
    val timelineFocusClipId: String?,
    val fullResumePositionMs: Long,
    val seekToMs: Long,
    val shouldPlay: Boolean,
    val shouldPause: Boolean,
)

/**
 * A seek on the timeline (see buildTimelineSeekState): the clamped target, the clip under it, and
 * the position to preview while the player is paused (null while it plays).
 */
data class TimelineSeekState(
    val safeTargetMs: Long,
    val activeClipId: String?,
    val previewOverlayMs: Long?,
)

/**
 * The timeline strip's clip segments, each a (start, end) pair of fractions of the video duration:
 * the near-miss clips and the clips the template put in the candidate list.
 */
data class TimelineSegmentSet(
    val nearMissSegments: List<Pair<Float, Float>>,
    val selectedSegments: List<Pair<Float, Float>>,
)
