package com.ixrotra.actionmoments.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ixrotra.actionmoments.ui.accentBlue
import com.ixrotra.actionmoments.ui.bgDark
import com.ixrotra.actionmoments.ui.bgLight
import com.ixrotra.actionmoments.ui.cardEdge
import com.ixrotra.actionmoments.ui.textPrimary
import com.ixrotra.actionmoments.ui.textSecond

// The app is light only: the screen draws its own warm background gradient (bgLight to bgDark),
// so a dark scheme would put Material widgets out of tune with it.
private val AppColorScheme = lightColorScheme(
    primary = accentBlue,
    onPrimary = Color.White,
    secondary = accentBlue,
    onSecondary = Color.White,
    background = bgLight,
    onBackground = textPrimary,
    surface = bgLight,
    onSurface = textPrimary,
    surfaceVariant = bgDark,
    onSurfaceVariant = textSecond,
    outline = cardEdge,
)

/** The app's MaterialTheme; MainActivity's setContent wraps the whole screen in it. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColorScheme,
        content = content,
    )
}
