/*
 * Builds the header of the analysis panel as Compose UI, with two segmented toggles, a
 * source-video summary line and a metrics row. AnalysisPanelCard is the entry point: it turns the
 * current AnalysisStage into a running flag, an action label, an enabled state and a key palette,
 * and gets its header labels and metrics from buildAnalysisPanelHeaderState. The card keeps no
 * state of its own. Every selection and button press goes back to the caller through callbacks,
 * and the caller must pass the new values back in before the UI changes. While a stage counts as
 * running, both toggles ignore clicks and the action key turns into a stop control.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.components.AmCard
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface
import java.util.Locale

/**
 * Two-segment depth selector with no local state. A tap only calls onDepthChange, so the highlight
 * moves only when the caller passes the new analysisDepth back. Tapping the segment that is
 * already selected still fires the callback with the same value.
 */
@Composable
fun AnalysisDepthToggle(
    analysisDepth: AnalysisDepth,
    isRunning: Boolean,
    onDepthChange: (AnalysisDepth) -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer radius of 8dp minus the 2dp track padding gives the 6dp inner radius, so the
    // selected segment's corners sit evenly inside the track outline.
    val shape = RoundedCornerShape(8.dp)
    val innerShape = RoundedCornerShape(6.dp)
    val trackBackground = Color(0xFFEDEEF0)
    val trackOutline = Color(0xFFCDCFD2)
    val activeBackground = accentBlue
    val inactiveBackground = Color.Transparent

    // Padding is applied after the border, so the segments are laid out inside the 1dp outline
    // with a 2dp gap. Clipping first keeps the background and the segments within the rounded
    // track.
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(shape)
            .background(trackBackground, shape)
            .border(1.dp, trackOutline, shape)
            .padding(2.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The order of this list sets the left-to-right order of the segments. If analysisDepth is
        // neither of these two values, no segment is highlighted.
        listOf(
            AnalysisDepth.FAST to stringResource(R.string.analysis_depth_fast),
            AnalysisDepth.STANDARD to stringResource(R.string.analysis_depth_standard)
        ).forEach { (value, label) ->
            val selected = analysisDepth == value
            // The selected case is checked first, so the active segment keeps white text during a
            // run. Only the unselected segment is dimmed while isRunning is true.
            val contentColor = when {
                selected -> Color.White
                isRunning -> Color(0x66000000)
                else -> textSecond
            }
            // Each segment takes an equal share of the width through weight(1f). Clicks are turned
            // off while running, so the depth cannot change in the middle of an analysis.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(innerShape)
                    .background(if (selected) activeBackground else inactiveBackground, innerShape)
                    .clickable(enabled = !isRunning) { onDepthChange(value) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    color = contentColor,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
    }
}

/** 带胶囊背景体现分段按钮的采样模式切换器。 */
@Composable
fun SamplingModeToggle(
    samplingMode: SamplingMode,
    isRunning: Boolean,
    onSamplingModeChange: (SamplingMode) -> Unit,
    modifier: Modifier = Modifier
) {
    // RoundedCornerShape(50) means 50 percent corners, which gives a full pill. The same shape is
    // used for both the track and the selected chip.
    val shape = RoundedCornerShape(50)
    val trackBg = Color(0xFF23292F) // 深色胶囊底板
    val selectedBg = Color(0xFF8A5B2A)

    Row(
        modifier = modifier
            .height(24.dp)
            .background(trackBg, shape),
        verticalAlignment = Alignment.CenterVertically
    ) {
        listOf(
            SamplingMode.UNIFORM to stringResource(R.string.sampling_mode_uniform),
            SamplingMode.GOLDEN_RECURSIVE to stringResource(R.string.sampling_mode_golden)
        ).forEach { (value, label) ->
            val selected = samplingMode == value
            // The 22dp chip height plus 1dp of padding on each side adds up to exactly the 24dp
            // track height. The chip therefore fills the track with a 1dp inset all around.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(1.dp)
                    .height(22.dp)
                    .background(if (selected) selectedBg else Color.Transparent, shape)
                    .clickable(enabled = !isRunning) { onSamplingModeChange(value) },
                contentAlignment = Alignment.Center
            ) {
                // The color falls through selected, then running, then the default. A selected
                // chip stays white, and unselected labels are dimmed while a run is active.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (selected) Color.White else if (isRunning) Color(0x66FFFFFF) else textSecond
                )
            }
        }
    }
}

@Composable
fun AnalysisPanelCard(
    selectedTemplate: PreferenceTemplateEngine.Template,
    onTemplateSelect: (PreferenceTemplateEngine.Template) -> Unit,
    sourceVideoInfo: List<SourceVideoInfoItem>,
    analysisStage: AnalysisStage,
    analysisDurationMs: Long = 0L,
    analysisCheckedRatio: Float? = null,
    analysisCheckedTimeMs: Long? = null,
    generatedCandidateCount: Int = 0,
    retainedCandidateCount: Int = 0,
    skippedCandidateCount: Int = 0,
    totalMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    timelineScanSegments: List<Pair<Float, Float>>,
    samplingDensityBins: List<Float>,
    nearMissExpanded: Boolean,
    timelineNearMissSegments: List<Pair<Float, Float>>,
    timelineSelectedSegments: List<Pair<Float, Float>>,
    totalSampledCount: Int = 0,
    hasSelectedVideo: Boolean,
    analysisDepth: AnalysisDepth = AnalysisDepth.FAST,
    onDepthChange: (AnalysisDepth) -> Unit = {},
    onAnalysisAction: () -> Unit,
    cacheProgress: Float? = null,
    backgroundDownloadActive: Boolean = false
) {
    // The header labels and metrics are rebuilt from the stage and counters on every
    // recomposition, so the card holds no copy of them.
    val context = LocalContext.current
    val headerState = buildAnalysisPanelHeaderState(
        context = context,
        analysisStage = analysisStage,
        analysisDurationMs = analysisDurationMs,
        checkedRatio = analysisCheckedRatio,
        checkedTimeMs = analysisCheckedTimeMs,
        totalSampledCount = totalSampledCount,
        generatedCandidateCount = generatedCandidateCount,
        retainedCandidateCount = retainedCandidateCount,
        skippedCandidateCount = skippedCandidateCount,
        backgroundDownloadActive = backgroundDownloadActive
    )
    // Four stages count as running. In any of them the action key shows stop and is always
    // enabled, and both toggles in the panel stop responding to clicks.
    val isRunning = analysisStage == AnalysisStage.CACHING ||
        analysisStage == AnalysisStage.LOADING_VIDEO ||
        analysisStage == AnalysisStage.INITIALIZING ||
        analysisStage == AnalysisStage.ANALYZING
    // ABORTED and the fallback case both show the analyze label. COMPLETED shows the done label
    // and nothing else.
    val actionLabel = when {
        isRunning -> stringResource(R.string.analysis_action_stop)
        analysisStage == AnalysisStage.ABORTED -> stringResource(R.string.analysis_action_analyze)
        analysisStage == AnalysisStage.COMPLETED -> stringResource(R.string.analysis_action_done)
        else -> stringResource(R.string.analysis_action_analyze)
    }
    // The key is enabled only while running, so a run can be stopped, or after an abort when a
    // video is selected. Every other stage, including COMPLETED, leaves the key disabled.
    val actionEnabled = when {
        isRunning -> true
        analysisStage == AnalysisStage.ABORTED -> hasSelectedVideo
        else -> false
    }
    // The palette follows the same three-way split as the label: one palette for running, one for
    // aborted, and a neutral palette with primary text for every other stage.
    val analysisActionPalette = when {
        isRunning -> KeyCapPalette(
            containerColor = Color(0xFFEC7B7B),
            borderColor = Color(0xFFB23232),
            contentColor = Color.White
        )
        analysisStage == AnalysisStage.ABORTED -> KeyCapPalette(
            containerColor = Color(0xFF55B47C),
            borderColor = Color(0xFF1F6E43),
            contentColor = Color.White
        )
        else -> KeyCapPalette(
            containerColor = Color(0xFFADB4BD),
            borderColor = Color(0xFF6E7782),
            contentColor = textPrimary
        )
    }

    AmCard {
        Column(modifier = Modifier.padding(horizontal = 4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.analysis_section_title),
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The progress pill appears only when the header state supplies a non-null
                    // stageProgressLabel. Otherwise the stage label stands alone at the right
                    // edge.
                    headerState.stageProgressLabel?.let { progress ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0x14000000))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = progress,
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF4A3414),
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                        }
                    }
                    Text(
                        text = headerState.stageLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = accentBlue,
                        maxLines = 1
                    )
                }
            }

            // The source info is reduced to a single ellipsized line, and blank entries are
            // dropped (see SourceVideoInfoRow).
            SourceVideoInfoRow(
                items = sourceVideoInfo,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
            )

            // One equal-width cell is drawn per metric in headerState.metrics, so the number of
            // cells depends on what the header-state builder returns.
            HeaderMetricsRow(
                metrics = headerState.metrics,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
            )

            // The strip gets the raw timeline inputs plus the stage and cache progress, so what it
            // draws can change with each stage.
            Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
                AnalysisUnifiedStrip(
                    analysisStage = analysisStage,
                    totalMs = totalMs,
                    activeRange = activeRange,
                    clipRanges = clipRanges,
                    timelineScanSegments = timelineScanSegments,
                    samplingDensityBins = samplingDensityBins,
                    timelineNearMissSegments = timelineNearMissSegments,
                    nearMissExpanded = nearMissExpanded,
                    timelineSelectedSegments = timelineSelectedSegments,
                    cacheProgress = cacheProgress
                )
            }

            // 分析偏好
            TemplateSelectorRow(
                selected = selectedTemplate,
                onSelect = onTemplateSelect,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            )

            // The depth toggle takes whatever width is left through weight(1f), and the action key
            // stays at a fixed 88dp. Both share the 32dp height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AnalysisDepthToggle(
                    analysisDepth = analysisDepth,
                    isRunning = isRunning,
                    onDepthChange = onDepthChange,
                    modifier = Modifier.weight(1f)
                )
                // The click goes straight to onAnalysisAction. Whether it starts or stops a run is
                // up to the caller, based on the same stage that picked the label here.
                KeyCapSurface(
                    modifier = Modifier.width(88.dp),
                    palette = analysisActionPalette,
                    enabled = actionEnabled,
                    cornerRadius = 8.dp,
                    height = 32.dp,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    onClick = onAnalysisAction
                ) {
                    AnalysisActionLabel(
                        label = actionLabel,
                        palette = analysisActionPalette
                    )
                }
            }
        }
    }
}

/**
 * Each value is trimmed, values that end up empty are dropped, and the rest are joined with a
 * middle dot. For example, "1080p", "  " and " 30fps " become "1080p·30fps".
 */
@Composable
private fun SourceVideoInfoRow(
    items: List<SourceVideoInfoItem>,
    modifier: Modifier = Modifier
) {
    val visibleText = items
        .mapNotNull { item -> item.value.trim().takeIf { it.isNotEmpty() } }
        .joinToString(separator = "·")

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When nothing is left to show, a 16dp spacer still takes up vertical space in place of
        // the line of text.
        if (visibleText.isEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
        } else {
            Text(
                text = visibleText,
                style = MaterialTheme.typography.labelSmall,
                color = textSecond,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Each metric gets an equal-width, rounded cell with its label above its value. An empty list
 * gives an empty row.
 */
@Composable
private fun HeaderMetricsRow(
    metrics: List<AnalysisHeaderMetric>,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        metrics.forEach { metric ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x1AFFFFFF))
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = metric.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecond,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This spacer adds 1dp on top of the column's 2dp spacing, so label and value sit
                // 3dp apart.
                Spacer(modifier = Modifier.height(1.dp))
                // The value may wrap to two lines before it is ellipsized, while the label is
                // limited to one line.
                Text(
                    text = metric.value,
                    style = MaterialTheme.typography.labelSmall,
                    color = textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Converts milliseconds to minutes, seconds and tenths, and negative input is treated as zero. For
 * 75,340 ms: totalSeconds is 75, minutes is 1, seconds is 15 and tenths is 340 / 100 = 3, which
 * gives "01:15.3".
 */
private fun formatAnalysisDuration(durationMs: Long): String {
    val safeMs = durationMs.coerceAtLeast(0L)
    val totalSeconds = safeMs / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    val tenths = (safeMs % 1000L) / 100L
    // Minutes are never rolled into hours: 3,725,000 ms formats as "62:05.0", and the minutes
    // field grows past two digits for runs of 100 minutes or more.
    return String.format(Locale.getDefault(), "%02d:%02d.%01d", minutes, seconds, tenths)
}
