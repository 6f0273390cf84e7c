package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.MergeCandidateClipsUseCase
import com.ixrotra.actionmoments.processing.MergeOverlappingClipsUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCase
import kotlin.Pair

/**
 * 返回把模板应用到当前分析结果的回调。
 */
internal fun applyTemplateAction(
    baseAnalyzedClips: SnapshotStateList<CandidateClip>,
    scanUseCase: ScanVideoUseCase,
    timelineNearMissSegments: SnapshotStateList<Pair<Float, Float>>,
    timelineSelectedSegments: SnapshotStateList<Pair<Float, Float>>,
    videoDurationMs: MutableLongState,
    scanDiagnostics: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
    clips: SnapshotStateList<CandidateClip>,
    nearMissClips: SnapshotStateList<CandidateClip>,
    promotedNearMissIds: SnapshotStateList<String>,
    mergeCandidateClipsUseCase: MergeCandidateClipsUseCase,
    mergeOverlappingClipsUseCase: MergeOverlappingClipsUseCase,
    activeClipId: MutableState<String?>,
): (PreferenceTemplateEngine.Template) -> Unit = { template ->
    applyTemplateToCurrentBase(
        baseAnalyzedClips,
        scanUseCase,
        timelineNearMissSegments,
        timelineSelectedSegments,
        videoDurationMs,
        scanDiagnostics,
        clips,
        nearMissClips,
        promotedNearMissIds,
        mergeCandidateClipsUseCase,
        mergeOverlappingClipsUseCase,
        activeClipId,
        template,
    )
}
