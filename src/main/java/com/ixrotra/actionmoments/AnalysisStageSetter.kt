/*
 * Binds one MutableState of AnalysisStage so callers can report stage changes through a plain
 * (AnalysisStage) -> Unit; each call forwards to setAnalysisStage.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.ui.AnalysisStage

internal class AnalysisStageSetter(private val analysisStageState: MutableState<AnalysisStage>) :
    (AnalysisStage) -> Unit {
    override fun invoke(it: AnalysisStage) = setAnalysisStage(analysisStageState, it)
}
