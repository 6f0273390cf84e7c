package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.ixrotra.actionmoments.ui.components.KeyCapPalette

// Label content drawn inside the analysis action key cap surface.
internal fun analysisPanelCardLabel(
    analysisActionPalette: KeyCapPalette,
    buttonLabel: String,
): @Composable BoxScope.() -> Unit = {
    Text(
        text = buttonLabel,
        color = analysisActionPalette.contentColor,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** The analysis action key cap's label; analysisPanelCardLabel holds its text and colour. */
@Composable
internal fun BoxScope.AnalysisActionLabel(
    label: String,
    palette: KeyCapPalette,
) {
    analysisPanelCardLabel(palette, label).invoke(this)
}
