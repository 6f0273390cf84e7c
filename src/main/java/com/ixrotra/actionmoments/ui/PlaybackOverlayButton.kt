/*
 * Draws a stateless circular play/pause control whose size the caller chooses. The caller passes
 * isPlaying and enabled on each recomposition and handles the tap itself.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The round play/pause button over the video. It shows pause while playing and play otherwise; a
 * disabled button (playback locked) stays visible but dimmed and ignores taps.
 */
@Composable
internal fun PlaybackOverlayButton(
    isPlaying: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonSize: Dp,
) {
    // Alpha comes first, so the fill, border and icon all dim together. Clip comes before
    // clickable, so the press ripple stays inside the circle.
    Box(
        modifier = modifier
            .size(buttonSize)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(CircleShape)
            .background(Color(0x8A12161C), CircleShape)
            .border(1.dp, Color(0x55FFFFFF), CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // For a 48dp button the icon is 26.4dp across (48 × 0.55), which leaves a ring of
        // translucent fill around it.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(buttonSize * 0.55f),
            tint = Color.White,
        )
    }
}

