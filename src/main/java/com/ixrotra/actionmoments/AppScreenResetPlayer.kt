package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.ui.AnalysisStage

/**
 * With no video, all clip, timeline and analysis state returns to empty defaults. With a video,
 * only playback state is reset, and the clip lists are kept.
 */
internal suspend fun appScreenResetPlayer(
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    timelineScanSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    nearMissExpandedDelegate: MutableState<Boolean>,
    activeClipIdDelegate: MutableState<String?>,
    timelineFocusClipIdDelegate: MutableState<String?>,
    scanProgressDelegate: MutableState<Float>,
    analysisStageDelegate: MutableState<AnalysisStage>,
    analysisDurationMsDelegate: MutableLongState,
    playModeDelegate: MutableState<PlayMode>,
    currentPositionMsDelegate: MutableLongState,
    videoDurationMsDelegate: MutableLongState,
    fullResumePositionMsDelegate: MutableLongState,
    isPlayerPlayingDelegate: MutableState<Boolean>,
    resumePlayerPositionMsDelegate: MutableLongState,
    resumePlayerWasPlayingDelegate: MutableState<Boolean>
) {
    if (activePlayerVideo == null) {
        player.clearMediaItems()
        clips.clear()
        nearMissClips.clear()
        promotedNearMissIds.clear()
        nearMissExpandedDelegate.value = false
        activeClipIdDelegate.value = null
        timelineFocusClipIdDelegate.value = null
        timelineScanSegments.clear()
        timelineNearMissSegments.clear()
        timelineSelectedSegments.clear()
        scanProgressDelegate.value = 0f
        analysisStageDelegate.value = AnalysisStage.IDLE
        analysisDurationMsDelegate.longValue = 0L
        playModeDelegate.value = PlayMode.FULL
        currentPositionMsDelegate.longValue = 0L
        videoDurationMsDelegate.longValue = 0L
        fullResumePositionMsDelegate.longValue = 0L
        isPlayerPlayingDelegate.value = false
    } else {
        player.setMediaItem(MediaItem.fromUri(activePlayerVideo))
        player.prepare()
        // The new item always starts paused at zero. Resume values are zeroed too, so a stop/start
        // cycle cannot restore the previous video's position or play state.
        player.pause()
        player.seekTo(0L)
        resumePlayerPositionMsDelegate.longValue = 0L
        resumePlayerWasPlayingDelegate.value = false
        // Only LOADING_VIDEO advances to INITIALIZING; any other stage is left unchanged.
        if (analysisStageDelegate.value == AnalysisStage.LOADING_VIDEO) {
            analysisStageDelegate.value = AnalysisStage.INITIALIZING
        }
        currentPositionMsDelegate.longValue = 0L
        // Duration stays zero until it is set again for the new item.
        videoDurationMsDelegate.longValue = 0L
        fullResumePositionMsDelegate.longValue = 0L
        timelineFocusClipIdDelegate.value = null
        isPlayerPlayingDelegate.value = false
    }
}
