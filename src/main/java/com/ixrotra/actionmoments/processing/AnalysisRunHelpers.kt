package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.model.CandidateClip

/**
 * Empties every list that one analysis run fills, keeping the list instances the screen holds.
 */
fun resetAnalysisRunCollections(
    clips: MutableList<CandidateClip>,
    nearMissClips: MutableList<CandidateClip>,
    promotedNearMissIds: MutableList<String>,
    baseAnalyzedClips: MutableList<CandidateClip>,
    timelineScanSegments: MutableList<Pair<Float, Float>>,
    timelineNearMissSegments: MutableList<Pair<Float, Float>>,
    timelineSelectedSegments: MutableList<Pair<Float, Float>>,
) {
    clips.clear()
    nearMissClips.clear()
    promotedNearMissIds.clear()
    baseAnalyzedClips.clear()
    timelineScanSegments.clear()
    timelineNearMissSegments.clear()
    timelineSelectedSegments.clear()
}

/**
 * Loads targetUri as the new video of the player: full-video mode from position 0, duration not
 * known yet, no saved full-video position. Setting the selected video is what makes the screen
 * load it into the player.
 */
fun resetPlaybackForNewAnalysis(
    targetUri: Uri,
    setPlayMode: (PlayMode) -> Unit,
    setCurrentPositionMs: (Long) -> Unit,
    setVideoDurationMs: (Long) -> Unit,
    setFullResumePositionMs: (Long) -> Unit,
    setSelectedVideo: (Uri?) -> Unit,
) {
    setPlayMode(PlayMode.FULL)
    setCurrentPositionMs(0L)
    setVideoDurationMs(0L)
    setFullResumePositionMs(0L)
    setSelectedVideo(targetUri)
}

/**
 * Builds the check that a callback of run requestId still belongs to the latest run: the request id
 * has not moved on and the analysis source is still the one this run analyses. Both are read anew
 * on every call.
 */
fun buildAnalysisRequestValidator(
    requestId: Long,
    currentRequestId: () -> Long,
    currentAnalysisSource: () -> Uri?,
    expectedAnalysisSource: Uri,
): () -> Boolean {
    return {
        currentRequestId() == requestId && currentAnalysisSource() == expectedAnalysisSource
    }
}

/**
 * End of a run: only the latest request clears the scanning flag and the scan segments, so a
 * superseded run leaves the newer run's progress alone.
 */
fun cleanupAnalysisProgressIfLatestRequest(
    expectedScanId: Long,
    currentScanId: Long,
    setScanning: (Boolean) -> Unit,
    clearScanSegments: () -> Unit,
) {
    if (expectedScanId != currentScanId) {
        return
    }
    setScanning(false)
    clearScanSegments()
}

/**
 * Takes a finished run's candidates as the new base clips and finalizes the screen from them
 * (template, near-misses, timeline). A run that is no longer active changes nothing: its result is
 * dropped.
 */
fun finalizeAnalysisResultIfActive(
    isActiveAnalysisRequest: Boolean,
    candidates: List<CandidateClip>,
    setBaseAnalyzedClips: (List<CandidateClip>) -> Unit,
    finalizeAnalysis: () -> Unit,
) {
    if (!isActiveAnalysisRequest) {
        return
    }
    setBaseAnalyzedClips(candidates)
    finalizeAnalysis()
}
