package com.ixrotra.actionmoments.ui

import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine

/**
 * Groups the user event callbacks for the candidate clip workspace.
 */
internal data class CandidateWorkspaceCallbacks(
    val onToggleNearMissExpanded: () -> Unit,
    val onTemplateSelect: (PreferenceTemplateEngine.Template?) -> Unit,
    val onAnalysisAction: () -> Unit,
    val onDepthChange: (AnalysisDepth) -> Unit,
    val onToggleAll: (Boolean) -> Unit,
    val isReasonGroupSelected: (String) -> Boolean,
    val onToggleReasonGroup: (String) -> Unit,
    val onChooseClipAndPlay: (CandidateClip) -> Unit,
    val onPausePlayer: () -> Unit,
    val onClipCheckedChange: (id: String, checked: Boolean) -> Unit,
    val onPromoteNearMiss: (CandidateClip) -> Unit,
    val onExportSelected: () -> Unit,
)
