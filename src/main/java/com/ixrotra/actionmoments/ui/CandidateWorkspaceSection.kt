/*
 * Builds the scrollable candidate workspace that fills the rest of a column: a prompt label, the
 * analysis panel, the list of kept clips with a select-all checkbox, an optional collapsible
 * near-miss list and an export button, with a shadow drawn over the top edge. All data is read
 * from a CandidateWorkspaceUiState and every user action goes out through
 * CandidateWorkspaceCallbacks, so the section keeps no state of its own apart from one remembered
 * click lambda. Playback fields (play mode, the resolved playback clip, player position and the
 * lock flag) decide which row is highlighted, whether it shows progress, and whether a tap pauses
 * or starts a clip.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButton
import com.ixrotra.actionmoments.ui.components.AmButtonVariant

/**
 * Declared as a ColumnScope extension so it can call Modifier.weight, which means callers must
 * place it inside a Column; clip time labels come from formatters.formatMs.
 */
@Composable
internal fun ColumnScope.CandidateWorkspaceSection(
    uiState: CandidateWorkspaceUiState,
    callbacks: CandidateWorkspaceCallbacks,
    formatters: CandidateWorkspaceFormatters
) {
    // Nesting the two with blocks lets state fields and callbacks be used by bare name; if a name
    // exists in both, the inner callbacks receiver wins by Kotlin scoping rules.
    with(uiState) {
        with(callbacks) {
            // Weight 1f makes the box take whatever height the column has left after its other
            // children, and the LazyColumn inside fills it and scrolls within it.
            Box(modifier = Modifier.weight(1f)) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        SectionLabel(stringResource(R.string.prompt_section_title))
                }

                item {
                    // The analysis card receives only plain values and callbacks; clip ranges are
                    // rebuilt from the kept clips on each recomposition as start and end
                    // millisecond pairs.
                    AnalysisPanelCard(
                        selectedTemplate = selectedTemplate,
                        onTemplateSelect = onTemplateSelect,
                        sourceVideoInfo = sourceVideoInfo,
                        analysisStage = analysisStage,
                        analysisDurationMs = analysisDurationMs,
                        analysisCheckedRatio = analysisCheckedRatio,
                        analysisCheckedTimeMs = analysisCheckedTimeMs,
                        generatedCandidateCount = generatedCandidateCount,
                        retainedCandidateCount = retainedCandidateCount,
                        skippedCandidateCount = skippedCandidateCount,
                        totalMs = totalMs,
                        activeRange = activeRange,
                        clipRanges = clips.map { it.startMs to it.endMs },
                        timelineScanSegments = timelineScanSegments,
                        samplingDensityBins = samplingDensityBins,
                        nearMissExpanded = nearMissExpanded,
                        timelineNearMissSegments = timelineNearMissSegments,
                        timelineSelectedSegments = timelineSelectedSegments,
                        totalSampledCount = totalSampledCount,
                        hasSelectedVideo = hasSelectedVideo,
                        analysisDepth = analysisDepth,
                        onDepthChange = onDepthChange,
                        onAnalysisAction = onAnalysisAction,
                        cacheProgress = cacheDownloadFraction,
                        backgroundDownloadActive = backgroundDownloadActive
                    )
                }

                item {
                    SectionLabel(
                        title = stringResource(R.string.candidate_section_title),
                        summary = if (clips.isEmpty() && nearMissClips.isEmpty()) {
                            null
                        } else {
                            summaryPrimaryText
                        },
                        trailing = {
                            Checkbox(
                                checked = allSelected,
                                onCheckedChange = onToggleAll,
                                modifier = Modifier.size(14.dp)
                            )
                        }
                    )
                }

                // The empty hint is held back while a scan is running, so no empty message shows
                // while candidates may still arrive.
                if (clips.isEmpty() && !scanning) {
                    item {
                        EmptyHint(stringResource(R.string.candidate_empty))
                    }
                }

                // Keys are the clip ids, which lets the list keep row state and scroll position
                // when clips are reordered or removed; duplicate ids would make LazyColumn throw.
                items(items = clips, key = { it.id }) { clip ->
                    val isCurrentClipPlaying = clip.id == resolvedClipPlaybackId
                    // In clip mode a row is active when it is the clip being played; in any other
                    // mode the timeline focus clip is highlighted instead.
                    val isClipActive = if (playMode == PlayMode.CLIP) {
                        isCurrentClipPlaying
                    } else {
                        clip.id == timelineFocusClipId
                    }
                    PlayRow(
                        active = isClipActive,
                        isPlaying = isCurrentClipPlaying && playMode == PlayMode.CLIP && isPlayerPlaying,
                        clipProgress = if (playMode == PlayMode.CLIP && isCurrentClipPlaying) {
                            // Duration is floored at 1 ms so a zero-length clip cannot divide by
                            // zero. For a clip from 2000 to 6000 ms with the player at 3000 ms,
                            // progress is 1000 / 4000 = 0.25; positions before the start or past
                            // the end clamp to 0 or 1.
                            val clipDurationMs = (clip.endMs - clip.startMs).coerceAtLeast(1L)
                            ((currentPositionMs - clip.startMs).toFloat() / clipDurationMs.toFloat())
                                .coerceIn(0f, 1f)
                        } else {
                            null
                        },
                        time = "${formatters.formatMs(clip.startMs)} - ${formatters.formatMs(clip.endMs)}",
                        primaryReason = clip.reason,
                        extraReasons = clip.reasons.drop(1),
                        confidence = clip.confidence,
                        reasonGroupSelected = isReasonGroupSelected(clip.reason),
                        onToggleReasonGroup = { onToggleReasonGroup(clip.reason) },
                        selectable = true,
                        checked = clip.selected,
                        enabled = !playbackLocked,
                        onOpen = {
                            if (!playbackLocked) {
                                // The pause-or-play choice checks activeClipId, not
                                // resolvedClipPlaybackId, so a tap pauses only when this clip is
                                // the active target, play mode is CLIP and the player is running;
                                // every other tap chooses the clip and starts it.
                                val isActiveTarget = clip.id == activeClipId
                                val isPlayingNow = isActiveTarget &&
                                    playMode == PlayMode.CLIP &&
                                    isPlayerPlaying
                                if (isPlayingNow) {
                                    onPausePlayer()
                                } else {
                                    onChooseClipAndPlay(clip)
                                }
                            }
                        },
                        onCheckedChange = { onClipCheckedChange(clip.id, it) },
                        templateBonus = clip.templateBonus,
                        aiBonus = clip.aiBonus
                    )
                }

                // The near-miss header, its toggle and its rows are all skipped when there are no
                // near misses.
                if (nearMissClips.isNotEmpty()) {
                    item {
                        SectionLabel(
                            title = stringResource(R.string.near_miss_section_title, nearMissClips.size),
                            trailing = {
                                Text(
                                    if (nearMissExpanded) {
                                        stringResource(R.string.near_miss_collapse)
                                    } else {
                                        stringResource(R.string.near_miss_expand)
                                    },
                                    modifier = Modifier.clickable(
                                        onClick = remember(callbacks) { { onToggleNearMissExpanded() } }
                                    ),
                                    color = accentBlue,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            },
                            onClick = onToggleNearMissExpanded
                        )
                    }
                    // Near-miss rows are added only while the section is expanded; collapsing
                    // drops them from the list.
                    if (nearMissExpanded) {
                        // The prefix keeps these keys apart from the kept-clip keys, so a clip id
                        // present in both lists does not give two items the same key.
                        items(items = nearMissClips, key = { "near-${it.id}" }) { clip ->
                            val isCurrentClipPlaying = clip.id == resolvedClipPlaybackId
                            // Near-miss rows ignore timeline focus and are active only while they
                            // are the clip playing in clip mode.
                            PlayRow(
                                active = playMode == PlayMode.CLIP && isCurrentClipPlaying,
                                isPlaying = isCurrentClipPlaying &&
                                    playMode == PlayMode.CLIP &&
                                    isPlayerPlaying,
                                clipProgress = if (playMode == PlayMode.CLIP && isCurrentClipPlaying) {
                                    val clipDurationMs = (clip.endMs - clip.startMs).coerceAtLeast(1L)
                                    ((currentPositionMs - clip.startMs).toFloat() / clipDurationMs.toFloat())
                                        .coerceIn(0f, 1f)
                                } else {
                                    null
                                },
                                time = "${formatters.formatMs(clip.startMs)} - ${formatters.formatMs(clip.endMs)}",
                                primaryReason = clip.reason,
                                extraReasons = clip.reasons.drop(1),
                                confidence = clip.confidence,
                                reasonGroupSelected = false,
                                onToggleReasonGroup = {},
                                selectable = false,
                                checked = false,
                                enabled = !playbackLocked,
                                onOpen = {
                                    if (!playbackLocked) {
                                        // Same tap rule as the kept rows: pause only when this is
                                        // the active clip, play mode is CLIP and the player is
                                        // running, otherwise choose and play it.
                                        val isActiveTarget = clip.id == activeClipId
                                        val isPlayingNow = isActiveTarget &&
                                            playMode == PlayMode.CLIP &&
                                            isPlayerPlaying
                                        if (isPlayingNow) {
                                            onPausePlayer()
                                        } else {
                                            onChooseClipAndPlay(clip)
                                        }
                                    }
                                },
                                onCheckedChange = {},
                                promoteLabel = stringResource(R.string.near_miss_action_promote),
                                onPromote = { onPromoteNearMiss(clip) },
                                templateBonus = clip.templateBonus,
                                aiBonus = clip.aiBonus,
                                isNearMiss = true
                            )
                        }
                    }
                }

                    item {
                        Spacer(Modifier.height(4.dp))
                        // The label picks the most specific text available: a current index and
                        // total count while exporting with progress, a generic in-progress text
                        // while exporting without it, and the export action otherwise.
                        val exportButtonLabel = if (exporting && exportProgress != null) {
                            stringResource(
                                R.string.export_in_progress_count,
                                exportProgress.currentIndex,
                                exportProgress.totalCount
                            )
                        } else if (exporting) {
                            stringResource(R.string.export_in_progress)
                        } else {
                            stringResource(R.string.export_selected_action)
                        }
                        // Whether the button is enabled comes only from exportEnabled; the label
                        // change does not disable it by itself.
                        AmButton(
                            text = exportButtonLabel,
                            onClick = onExportSelected,
                            variant = AmButtonVariant.Primary,
                            enabled = exportEnabled,
                            fullWidth = true
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }

                // The screen width is read from the current configuration so the shadow spans the
                // whole screen, not just this box.
                val screenWidthDp = LocalConfiguration.current.screenWidthDp
                // Drawn after the LazyColumn in the same Box, so it sits on top of the list's
                // upper edge. requiredWidth ignores the parent's width limit, and TopCenter
                // centres the wider strip so it reaches both screen edges. The gradient fades from
                // dark at the top to transparent at the bottom.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .requiredWidth(screenWidthDp.dp)
                        .height(18.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0x40000000),
                                    Color(0x1C000000),
                                    Color.Transparent
                                )
                            )
                        )
                )
            }
        }
    }
}
