package com.ixrotra.actionmoments.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Colours and sizes shared by the screen's composables. ui.theme.AppTheme builds its colour
// scheme from the same values, so text drawn with these colours matches Material widgets.

/** Main text: titles, values and names. */
val textPrimary = Color(0xFF1E252B)

/** Secondary text: labels, hints and summaries. */
val textSecond = Color(0xFF6B737C)

/** Top of the screen's background gradient. */
val bgLight = Color(0xFFF7F4EF)

/** Bottom of the screen's background gradient. */
val bgDark = Color(0xFFE3DDD4)

/** Accent for links, the active stage label, selected chips and the active clip row. */
val accentBlue = Color(0xFF2A5C8A)

/** Outline of cards and of the portrait preview card. */
val cardEdge = Color(0xFFD2CBC1)

/**
 * Height cap of a tall (portrait) video preview. The portrait brand banner uses the same height,
 * so it lines up with the preview beside it.
 */
val portraitPreviewHeight = 360.dp
