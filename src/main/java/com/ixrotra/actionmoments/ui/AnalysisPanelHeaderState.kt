package com.ixrotra.actionmoments.ui

/** One labelled figure in the analysis panel's metric row, such as the duration or clip count. */
data class AnalysisHeaderMetric(
    val label: String,
    val value: String,
)

/**
 * Header of the analysis panel: the stage text, the optional checked-progress pill (null hides it)
 * and the metrics in display order.
 */
data class AnalysisPanelHeaderState(
    val stageLabel: String,
    val stageProgressLabel: String?,
    val metrics: List<AnalysisHeaderMetric>,
)
