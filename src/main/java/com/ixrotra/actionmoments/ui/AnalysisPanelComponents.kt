/*
 * Turns analysis progress values into localized text for an analysis panel header, and draws a row
 * of chips for choosing a preference template. buildAnalysisPanelHeaderState reads strings through
 * the given Context and uses two private helpers to format the duration and clip counts. It
 * returns a status line, an optional percentage and a list of exactly four metrics. The two
 * template mappers supply label and description resource ids. TemplateSelectorRow uses the label
 * mapper, draws each chip with TemplateChipButton and reports taps through onSelect; the caller
 * owns the selection and passes it back in as selected.
 */
package com.ixrotra.actionmoments.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Strings are resolved when this runs, so the result follows the Context's current locale and must
 * be rebuilt whenever any input changes.
 */
fun buildAnalysisPanelHeaderState(
    context: Context,
    analysisStage: AnalysisStage,
    analysisDurationMs: Long,
    checkedRatio: Float?,
    checkedTimeMs: Long?,
    totalSampledCount: Int,
    generatedCandidateCount: Int,
    retainedCandidateCount: Int,
    skippedCandidateCount: Int,
    backgroundDownloadActive: Boolean = false
): AnalysisPanelHeaderState {
    val statusText = when (analysisStage) {
        AnalysisStage.IDLE -> context.getString(R.string.analysis_stage_idle)
        AnalysisStage.CACHING, AnalysisStage.LOADING_VIDEO -> context.getString(R.string.analysis_stage_loading_video)
        AnalysisStage.INITIALIZING -> context.getString(R.string.analysis_stage_initializing)
        AnalysisStage.ANALYZING -> context.getString(R.string.analysis_stage_analyzing)
        // A completed analysis gets a different status while a background download is still
        // running.
        AnalysisStage.COMPLETED -> if (backgroundDownloadActive) {
            context.getString(R.string.analysis_stage_completed_caching)
        } else {
            context.getString(R.string.analysis_stage_completed)
        }
        AnalysisStage.ABORTED -> context.getString(R.string.analysis_stage_aborted)
    }
    // The placeholder appears only when the stage is IDLE and no time has elapsed; an idle panel
    // with a positive duration still shows the time.
    val durationText = if (analysisStage == AnalysisStage.IDLE && analysisDurationMs <= 0L) {
        "--"
    } else {
        formatPanelDuration(analysisDurationMs)
    }
    // The ratio is clamped before rounding, so 1.3 shows "100%" and 0.456 becomes 45.6, shown as
    // "46%". A null ratio or a COMPLETED stage gives null.
    val checkedProgressText = checkedRatio
        ?.coerceIn(0f, 1f)
        ?.takeIf { analysisStage != AnalysisStage.COMPLETED }
        ?.let { "${(it * 100f).roundToInt()}%" }
    // The branches are checked in order, so any positive sample count wins over the stage. A
    // completed run with zero samples gets its own text. The in-progress text needs a positive
    // checkedTimeMs, so ANALYZING with no checked time yet falls through to "--".
    val checkedCountText = when {
        totalSampledCount > 0 -> context.getString(R.string.analysis_sampled_count, totalSampledCount)
        analysisStage == AnalysisStage.IDLE -> "--"
        analysisStage == AnalysisStage.COMPLETED -> context.getString(R.string.analysis_sampled_zero)
        checkedTimeMs != null && checkedTimeMs > 0L -> context.getString(R.string.analysis_sampled_in_progress)
        else -> "--"
    }
    // COMPLETED shows skipped and final counts; every other stage shows found and estimated, with
    // the retained count used as the estimate.
    val outcomeMetrics = when (analysisStage) {
        AnalysisStage.COMPLETED -> listOf(
            AnalysisHeaderMetric(
                context.getString(R.string.analysis_metric_skipped),
                formatClipCount(context, skippedCandidateCount)
            ),
            AnalysisHeaderMetric(
                context.getString(R.string.analysis_metric_final),
                formatClipCount(context, retainedCandidateCount)
            )
        )
        else -> listOf(
            AnalysisHeaderMetric(
                context.getString(R.string.analysis_metric_found),
                formatClipCount(context, generatedCandidateCount)
            ),
            AnalysisHeaderMetric(
                context.getString(R.string.analysis_metric_estimated),
                formatClipCount(context, retainedCandidateCount)
            )
        )
    }
    // The metric order is fixed: duration, checked, then the two outcome metrics.
    return AnalysisPanelHeaderState(
        statusText,
        checkedProgressText,
        listOf(
            AnalysisHeaderMetric(
                context.getString(R.string.analysis_metric_duration),
                durationText
            ),
            AnalysisHeaderMetric(
                context.getString(R.string.analysis_metric_checked),
                checkedCountText
            )
        ) + outcomeMetrics
    )
}

/**
 * Example: 125678 ms gives 125 seconds, so 2 minutes, 5 seconds and 6 tenths, shown as "02:05.6".
 * Tenths are truncated, not rounded. A negative input shows as "00:00.0", and minutes are not
 * capped, so values above 99 use more digits.
 */
private fun formatPanelDuration(durationMs: Long): String {
    val safeMs = durationMs.coerceAtLeast(0L)
    val totalSeconds = safeMs / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    val tenths = (safeMs % 1000L) / 100L
    return String.format(Locale.getDefault(), "%02d:%02d.%01d", minutes, seconds, tenths)
}

/**
 * A negative count uses the same zero string as zero.
 */
private fun formatClipCount(context: Context, count: Int): String {
    return if (count <= 0) {
        context.getString(R.string.clip_count_zero)
    } else {
        context.getString(R.string.clip_count_format, count)
    }
}

/**
 * The when has no else branch, so any new Template value must be mapped here, and in
 * templateDescriptionRes, before the code compiles.
 */
fun templateDisplayNameRes(template: PreferenceTemplateEngine.Template): Int {
    return when (template) {
        PreferenceTemplateEngine.Template.NEUTRAL -> R.string.template_neutral
        PreferenceTemplateEngine.Template.MOTION_BURST -> R.string.template_motion
        PreferenceTemplateEngine.Template.SCENE_DISCOVERY -> R.string.template_scene
        PreferenceTemplateEngine.Template.PERSON_FOCUS -> R.string.template_person
        PreferenceTemplateEngine.Template.HIGHLIGHT -> R.string.template_highlight
    }
}

fun templateDescriptionRes(template: PreferenceTemplateEngine.Template): Int {
    return when (template) {
        PreferenceTemplateEngine.Template.NEUTRAL -> R.string.template_neutral_desc
        PreferenceTemplateEngine.Template.MOTION_BURST -> R.string.template_motion_desc
        PreferenceTemplateEngine.Template.SCENE_DISCOVERY -> R.string.template_scene_desc
        PreferenceTemplateEngine.Template.PERSON_FOCUS -> R.string.template_person_desc
        PreferenceTemplateEngine.Template.HIGHLIGHT -> R.string.template_highlight_desc
    }
}

@Composable
fun TemplateSelectorRow(
    selected: PreferenceTemplateEngine.Template,
    onSelect: (PreferenceTemplateEngine.Template) -> Unit,
    modifier: Modifier = Modifier
) {
    // This explicit list sets which templates appear and in what order; a new Template is not
    // shown until it is added here.
    val templates = listOf(
        PreferenceTemplateEngine.Template.NEUTRAL,
        PreferenceTemplateEngine.Template.MOTION_BURST,
        PreferenceTemplateEngine.Template.SCENE_DISCOVERY,
        PreferenceTemplateEngine.Template.PERSON_FOCUS,
        PreferenceTemplateEngine.Template.HIGHLIGHT
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each chip gets weight 1f, so all chips share the row width equally. A chip is
        // highlighted only when it equals selected.
        templates.forEach { template ->
            TemplateChipButton(
                label = stringResource(id = templateDisplayNameRes(template)),
                selected = selected == template,
                onClick = { onSelect(template) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Builds the palette again on every composition. The text color switches between the palette's
 * selected and normal content colors to match the selected flag.
 */
@Composable
private fun TemplateChipButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remaining palette values use the KeyCapPalette defaults
    val palette = KeyCapPalette(
        Color(0xFFF4F6F8),
        accentBlue,
        textSecond,
        Color.White
    )
    // The small minimum height and tight padding let five weighted chips fit in one row.
    KeyCapSurface(
        palette = palette,
        onClick = onClick,
        modifier = modifier,
        selected = selected,
        minHeight = 28.dp,
        cornerRadius = 8.dp,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // One line with no wrapping and ellipsis overflow keeps every chip the same height when a
        // label is wider than its share of the row.
        Text(
            text = label,
            color = if (selected) palette.selectedContentColor else palette.contentColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
    }
}
