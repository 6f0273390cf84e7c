/*
 * Resets the player and the screen's shared Compose state whenever the active video changes. With
 * no video, it empties the player and clears the clip, near-miss and promoted-id lists and the
 * three timeline segment lists. It also resets analysis progress, positions and durations, and
 * returns to full-video mode at stage IDLE. With a video, it loads that video paused at zero and
 * zeroes position, duration and resume values, but keeps clips, segments and play mode. It also
 * zeroes the resume position and playing flag that the lifecycle effect reads on start, so a new
 * video does not restore the previous video's place.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisStage

internal suspend fun appScreenResetPlayer(
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    nearMissExpandedState: MutableState<Boolean>,
    activeClipIdState: MutableState<String?>,
    timelineFocusClipIdState: MutableState<String?>,
    scanProgressState: MutableState<Float>,
    analysisStageState: MutableState<AnalysisStage>,
    analysisDurationMsState: MutableLongState,
    playModeState: MutableState<PlayMode>,
    currentPositionMsState: MutableLongState,
    videoDurationMsState: MutableLongState,
    fullResumePositionMsState: MutableLongState,
    isPlayerPlayingState: MutableState<Boolean>,
    resumePlayerPositionMsState: MutableLongState,
    resumePlayerWasPlayingState: MutableState<Boolean>
) {
    if (activePlayerVideo == null) {
        player.clearMediaItems()
        clips.clear()
        nearMissClips.clear()
        promotedNearMissIds.clear()
        nearMissExpandedState.value = false
        activeClipIdState.value = null
        timelineFocusClipIdState.value = null
        timelineScanSegments.clear()
        timelineNearMissSegments.clear()
        timelineSelectedSegments.clear()
        scanProgressState.value = 0f
        analysisStageState.value = AnalysisStage.IDLE
        analysisDurationMsState.longValue = 0L
        playModeState.value = PlayMode.FULL
        currentPositionMsState.longValue = 0L
        videoDurationMsState.longValue = 0L
        fullResumePositionMsState.longValue = 0L
        isPlayerPlayingState.value = false
    } else {
        player.setMediaItem(MediaItem.fromUri(activePlayerVideo))
        player.prepare()
        // Pausing and seeking to zero right after prepare makes a freshly loaded video wait at its
        // start instead of playing.
        player.pause()
        player.seekTo(0L)
        resumePlayerPositionMsState.longValue = 0L
        resumePlayerWasPlayingState.value = false
        // Only a LOADING_VIDEO stage is advanced to INITIALIZING. Any other stage is left as it
        // was.
        if (analysisStageState.value == AnalysisStage.LOADING_VIDEO) {
            analysisStageState.value = AnalysisStage.INITIALIZING
        }
        currentPositionMsState.longValue = 0L
        videoDurationMsState.longValue = 0L
        fullResumePositionMsState.longValue = 0L
        timelineFocusClipIdState.value = null
        isPlayerPlayingState.value = false
    }
}
