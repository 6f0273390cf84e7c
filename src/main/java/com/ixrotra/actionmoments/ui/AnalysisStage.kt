package com.ixrotra.actionmoments.ui

/** Where the current analysis run stands, as the analysis panel shows it. */
enum class AnalysisStage {
    IDLE,
    CACHING,
    LOADING_VIDEO,
    INITIALIZING,
    ANALYZING,
    COMPLETED,
    ABORTED
}
