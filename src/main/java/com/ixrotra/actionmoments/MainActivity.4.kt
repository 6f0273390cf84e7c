package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import com.ixrotra.actionmoments.processing.applyClipResultToMutableState
import com.ixrotra.actionmoments.processing.buildClipPlaySelection
import com.ixrotra.actionmoments.processing.buildFullPlaybackTransition
import com.ixrotra.actionmoments.processing.buildTemplateApplyUiUpdate
import com.ixrotra.actionmoments.processing.isReasonGroupFullySelected
import com.ixrotra.actionmoments.processing.toggleAllClipSelection
import com.ixrotra.actionmoments.processing.toggleReasonGroupSelection
import kotlin.Pair

internal fun chooseClipAndPlay(
    playbackLocked: Boolean,
    player: ExoPlayer,
    playModeState: MutableState<PlayMode>,
    activeClipIdState: MutableState<String?>,
    fullResumePositionMsState: MutableLongState,
    timelineFocusClipIdState: MutableState<String?>,
    currentPositionMsState: MutableLongState,
    clip: CandidateClip
) {
    var playMode by playModeState
    var activeClipId by activeClipIdState
    var fullResumePositionMs by fullResumePositionMsState
    var timelineFocusClipId by timelineFocusClipIdState
    var currentPositionMs by currentPositionMsState
    // A locked player leaves every state and the player unchanged.
    if (playbackLocked) return
    val playSelection = buildClipPlaySelection(
        currentPlayMode = playMode,
        currentPlayerPositionMs = player.currentPosition,
        currentActiveClipId = activeClipId,
        clip = clip
    )
    // All five states are set before the player moves, and currentPositionMs takes the seek
    // target, so the UI shows the clip start before the player reports a position.
    fullResumePositionMs = playSelection.fullResumePositionMs
    activeClipId = playSelection.activeClipId
    timelineFocusClipId = playSelection.timelineFocusClipId
    playMode = playSelection.playMode
    currentPositionMs = playSelection.seekToMs
    // Pausing before the seek and then playing again restarts playback from the clip start,
    // whatever the player was doing before.
    player.pause()
    player.seekTo(playSelection.seekToMs)
    player.playWhenReady = true
    player.play()
}

internal fun playOrPauseFullVideo(
    playbackLocked: Boolean,
    player: ExoPlayer,
    selectedVideoState: MutableState<Uri?>,
    playModeState: MutableState<PlayMode>,
    fullResumePositionMsState: MutableLongState,
    activeClipIdState: MutableState<String?>,
    timelineFocusClipIdState: MutableState<String?>
) {
    val selectedVideo by selectedVideoState
    var playMode by playModeState
    var fullResumePositionMs by fullResumePositionMsState
    var activeClipId by activeClipIdState
    var timelineFocusClipId by timelineFocusClipIdState
    if (playbackLocked) return
    val playSelection = buildFullPlaybackTransition(
        hasSelectedVideo = selectedVideo != null,
        currentPlayMode = playMode,
        isPlaying = player.isPlaying,
        currentPlayerPositionMs = player.currentPosition,
        fullResumePositionMs = fullResumePositionMs
    ) ?: return
    playMode = playSelection.playMode
    activeClipId = playSelection.activeClipId
    timelineFocusClipId = playSelection.timelineFocusClipId
    fullResumePositionMs = playSelection.fullResumePositionMs
    // The seek runs on every transition, including one that only pauses.
    player.seekTo(playSelection.seekToMs)
    if (playSelection.shouldPause) {
        player.pause()
    }
    if (playSelection.shouldPlay) {
        player.playWhenReady = true
        player.play()
    }
}

internal fun toggleReasonGroup(
    clips: SnapshotStateList<CandidateClip>,
    reason: String
) {
    // A plain copy gives the helper a fixed list to read while clips is being rewritten.
    val updated = toggleReasonGroupSelection(clips.toList(), reason)
    // Entries are written back one index at a time so the same list instance stays in place for
    // its readers; updated must be at least as long as clips, or this throws.
    clips.indices.forEach { index -> clips[index] = updated[index] }
}

internal fun isReasonGroupSelected(
    clips: SnapshotStateList<CandidateClip>,
    reason: String
): Boolean {
    return isReasonGroupFullySelected(clips.toList(), reason)
}

internal fun toggleAllClips(
    clips: SnapshotStateList<CandidateClip>,
    checked: Boolean
) {
    val updated = toggleAllClipSelection(clips.toList(), checked)
    // Same in-place write-back as toggleReasonGroup; updated must be at least as long as clips.
    clips.indices.forEach { index -> clips[index] = updated[index] }
}

internal fun toggleVideoPlayPause(
    activePlayerVideo: Uri?,
    playbackLocked: Boolean,
    player: ExoPlayer,
    overlayInteractionTokenState: MutableState<Int>,
    overlayVisibleState: MutableState<Boolean>
) {
    var overlayInteractionToken by overlayInteractionTokenState
    var overlayVisible by overlayVisibleState
    if (activePlayerVideo == null || playbackLocked) return
    // Bumping the token is a new value on every tap, so observers keyed on it fire again even when
    // overlayVisible is already true.
    overlayInteractionToken += 1
    overlayVisible = true
    if (player.isPlaying) {
        player.pause()
    } else {
        player.playWhenReady = true
        player.play()
    }
}

internal fun applyClipResult(
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipIdState: MutableState<String?>,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    result: List<CandidateClip>,
    allowShrink: Boolean = true
) {
    var activeClipId by activeClipIdState
    var scanDiagnostics by scanDiagnosticsState
    val mergeResult = applyClipResultToMutableState(
        clips,
        nearMissClips,
        result,
        promotedNearMissIds.toSet(),
        activeClipId,
        mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase,
        allowShrink
    ) { it.id }
    // The merge result replaces the active clip id and may be null.
    activeClipId = mergeResult
    // Only the visible clip count changes; every other diagnostic is kept.
    scanDiagnostics = scanDiagnostics?.copy(
        templateVisibleClips = clips.size + nearMissClips.size
    )
}

internal fun applyTemplateToCurrentBase(
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    scanUseCase: ScanVideoUseCase,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    videoDurationMsState: MutableLongState,
    scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipIdState: MutableState<String?>,
    template: PreferenceTemplateEngine.Template
) {
    val videoDurationMs by videoDurationMsState
    var scanDiagnostics by scanDiagnosticsState
    // With no base clips, the timeline segments, clips and diagnostics keep their current values.
    if (baseAnalyzedClips.isEmpty()) return
    val uiUpdate = buildTemplateApplyUiUpdate(
        baseResults = baseAnalyzedClips.toList(),
        template = template,
        scanUseCase = scanUseCase,
        videoDurationMs = videoDurationMs,
        currentDiagnostics = scanDiagnostics
    )
    // Clearing and refilling keeps the same list instances while replacing their contents.
    timelineNearMissSegments.clear()
    timelineNearMissSegments.addAll(uiUpdate.timelineSegments.nearMissSegments)
    timelineSelectedSegments.clear()
    timelineSelectedSegments.addAll(uiUpdate.timelineSegments.selectedSegments)
    applyClipResult(
        clips,
        nearMissClips,
        promotedNearMissIds,
        mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase,
        activeClipIdState,
        scanDiagnosticsState,
        uiUpdate.templated
    )
    // This runs after applyClipResult, so it replaces the diagnostics that call just wrote,
    // including its templateVisibleClips count.
    scanDiagnostics = uiUpdate.diagnostics
}
