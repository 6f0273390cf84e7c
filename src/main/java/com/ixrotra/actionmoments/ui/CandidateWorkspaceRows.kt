/*
 * Draws the rows of the candidate workspace list: section headers, empty-list hints and the
 * per-clip row with its play control, reason chips, bonuses, score and the selection or promote
 * action. PlayRow draws its primary reason with the private ReasonChip and turns the primary and
 * extra reason ids into string resources through clipReasonLabelRes; signedPoints formats both
 * bonuses. None of these composables keep state. Every value, including active, playing and
 * checked, comes from the caller, and every tap goes back through a callback, so a row changes
 * only when the caller passes new values.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface
import kotlin.math.roundToInt

/**
 * A section header of the candidate list: the title, an optional one-line summary and an optional
 * trailing control. With [onClick] the whole header is tappable.
 */
@Composable
internal fun SectionLabel(
    title: String,
    summary: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // The clickable comes before the padding, so the padded edge is tappable too. Without onClick
    // the empty Modifier is chained and the header takes no taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title has no weight, so the row sizes it first and the summary box gets only the
        // width that is left.
        Text(text = title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The summary takes the free width and ellipsizes, so the trailing control stays at the end.
        Box(modifier = Modifier.weight(1f)) {
            // With no summary the box stays in place, empty but still weighted, so the trailing
            // control keeps its place at the end.
            if (summary != null) {
                Text(
                    text = summary,
                    color = textSecond,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing control is invoked after the weighted box, so it always sits at the row's
        // end with its natural width.
        trailing?.invoke()
    }
}

/** A centred hint where a list has nothing to show. */
@Composable
internal fun EmptyHint(text: String) {
    // fillMaxWidth is what lets TextAlign.Center centre the hint across the list. A Text that only
    // wraps its content has no spare width to centre in.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        color = textSecond,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * One clip of the candidate or near-miss list. The play control (icon and time range) calls
 * [onOpen] and shows the clip's progress while it plays. The primary reason is a chip that toggles
 * every clip of that reason (candidates only); the extra reasons follow it. The score, the template
 * bonus and the AI bonus (in score points) come next, then the selection checkbox when [selectable],
 * or the promote action when [promoteLabel] and [onPromote] are given. [enabled] is false while
 * playback is locked: the play control is then dimmed and ignores taps.
 */
@Composable
internal fun PlayRow(
    active: Boolean,
    isPlaying: Boolean,
    clipProgress: Float?,
    time: String,
    primaryReason: String,
    extraReasons: List<String>,
    confidence: Float,
    reasonGroupSelected: Boolean,
    onToggleReasonGroup: () -> Unit,
    selectable: Boolean,
    checked: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    promoteLabel: String? = null,
    onPromote: (() -> Unit)? = null,
    templateBonus: Int,
    aiBonus: Int,
    isNearMiss: Boolean = false,
) {
    // One shape serves both the background and the border, so the fill and the outline follow the
    // same corners.
    val shape = RoundedCornerShape(10.dp)
    // active is checked first, so an active near-miss row gets the blue tint. Only inactive
    // near-misses get the faded fill.
    val background = when {
        active -> Color(0x1A2A5C8A)
        isNearMiss -> Color(0x99F3F0EB)
        else -> Color(0xFFFBFAF8)
    }
    // Border width and colour depend only on active: 1.5 dp accent blue for the row being played,
    // 1 dp card edge otherwise.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background, shape)
            .border(if (active) 1.5.dp else 1.dp, if (active) accentBlue else cardEdge, shape)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The play control is a separate clickable. clip comes before clickable so the ripple
        // stays inside the rounded corners. When enabled is false, alpha dims the control and
        // clickable drops its taps, while the chip, checkbox and promote action keep working.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .alpha(if (enabled) 1f else 0.45f)
                .clickable(enabled = enabled, role = Role.Button, onClick = onOpen)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring and the icon share one 24 dp box, and the Box draws them in order, so the
            // icon sits on top of the ring. The ring appears only while clipProgress is non-null.
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                if (clipProgress != null) {
                    CircularProgressIndicator(
                        progress = { clipProgress },
                        modifier = Modifier.size(24.dp),
                        color = accentBlue,
                        strokeWidth = 2.dp,
                        trackColor = Color(0x1F000000),
                    )
                }
                // The icon shows pause while isPlaying and play otherwise. Its contentDescription
                // is null, so accessibility reads the Button role and the time text beside it.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (active) accentBlue else textPrimary,
                )
            }
            // time is shown exactly as the caller formatted it, in one line.
            Text(text = time, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        // The weighted column takes whatever width the play control, score and trailing controls
        // leave, so long reason text ellipsizes here rather than pushing them off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Near-miss rows pass a null onClick, so their chip only displays the reason and
                // its selected colour. Candidate rows toggle the whole reason group.
                ReasonChip(
                    label = stringResource(clipReasonLabelRes(primaryReason)),
                    selected = reasonGroupSelected,
                    onClick = if (isNearMiss) null else onToggleReasonGroup,
                )
                // With no extra reasons the Text is left out, so no empty line or separator is
                // drawn.
                if (extraReasons.isNotEmpty()) {
                    // Each extra id becomes its label and the labels are joined with " · ". Two
                    // ids give "label1 · label2", and unknown ids read as the unknown-reason
                    // string.
                    Text(
                        text = extraReasons.map { stringResource(clipReasonLabelRes(it)) }.joinToString(" · "),
                        color = textSecond,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The bonus line appears only when at least one bonus is non-zero. Zero bonuses are
            // hidden, and negative ones show with their minus sign.
            if (templateBonus != 0 || aiBonus != 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (templateBonus != 0) {
                        Text(
                            text = "${stringResource(R.string.clip_template_bonus)} ${signedPoints(templateBonus)}",
                            color = textSecond,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    // The AI bonus has no text label. It is the sparkle icon followed by the
                    // signed points, e.g. an icon then "+5".
                    if (aiBonus != 0) {
                        Icon(
                            imageVector = Icons.Outlined.AutoAwesome,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = textSecond,
                        )
                        Text(text = signedPoints(aiBonus), color = textSecond, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
        // The score is the confidence in percent, as the engine scores clips 0..100.
        Text(
            text = (confidence.coerceIn(0f, 1f) * 100f).roundToInt().toString(),
            color = if (isNearMiss) textSecond else textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // The checkbox shows the caller's checked value and reports taps through onCheckedChange.
        // It changes only once the caller passes the new value back.
        if (selectable) {
            Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        }
        // The promote action needs both the label and the callback, so either one alone shows
        // nothing. It can appear next to the checkbox.
        if (promoteLabel != null && onPromote != null) {
            KeyCapSurface(
                palette = KeyCapPalette(
                    containerColor = Color(0xFF49A968),
                    borderColor = Color(0xFF2C7E49),
                    contentColor = Color.White,
                ),
                onClick = onPromote,
                minHeight = 28.dp,
                cornerRadius = 8.dp,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
            ) {
                // The label is white to match the palette's contentColor on the green key cap.
                Text(text = promoteLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        } else if (!selectable) {
            // With neither a checkbox nor a promote action, a small spacer keeps the score from
            // sitting against the row's right edge.
            Spacer(modifier = Modifier.width(4.dp))
        }
    }
}

/**
 * Draws a reason as a pill. A 999 dp corner radius is larger than any chip height, so both ends
 * are fully round. Selected chips are accent blue with white text, the others a faint grey with
 * primary text. With a null onClick the chip ignores taps. clip comes before the clickable, so the
 * ripple keeps the pill shape.
 */
@Composable
private fun ReasonChip(
    label: String,
    selected: Boolean,
    onClick: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(999.dp)
    Text(
        text = label,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) accentBlue else Color(0x14000000), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (selected) Color.White else textPrimary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Bonuses are score points, shown with their sign: 12 gives "+12", -3 gives "-3".
private fun signedPoints(points: Int): String = if (points > 0) "+$points" else points.toString()

/** The clip_reason_* string of a reason id; ids the app does not know read as "other". */
internal fun clipReasonLabelRes(reasonId: String): Int = when (reasonId) {
    // The five stage ids run from early to late, and the fallback stage has its own label.
    ClipReasonIds.STAGE_EARLY -> R.string.clip_reason_stage_early
    ClipReasonIds.STAGE_EARLY_MID -> R.string.clip_reason_stage_early_mid
    ClipReasonIds.STAGE_MID -> R.string.clip_reason_stage_mid
    ClipReasonIds.STAGE_LATE_MID -> R.string.clip_reason_stage_late_mid
    ClipReasonIds.STAGE_LATE -> R.string.clip_reason_stage_late
    ClipReasonIds.STAGE_FALLBACK -> R.string.clip_reason_stage_fallback
    ClipReasonIds.PERSON_ACTION -> R.string.clip_reason_person_action
    ClipReasonIds.MOTION_CHANGE -> R.string.clip_reason_motion_change
    ClipReasonIds.CAMERA_MOTION -> R.string.clip_reason_camera_motion
    ClipReasonIds.CENTROID_JUMP -> R.string.clip_reason_centroid_jump
    ClipReasonIds.LUMA_JUMP -> R.string.clip_reason_luma_jump
    ClipReasonIds.AUDIO_JUMP -> R.string.clip_reason_audio_jump
    ClipReasonIds.AUDIO_SUSTAIN -> R.string.clip_reason_audio_sustain
    ClipReasonIds.AUDIO_BREAKOUT -> R.string.clip_reason_audio_breakout
    ClipReasonIds.GENERIC_MOTION -> R.string.clip_reason_generic_motion
    else -> R.string.clip_reason_unknown
}
