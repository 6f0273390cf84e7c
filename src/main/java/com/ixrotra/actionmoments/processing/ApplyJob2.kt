package com.ixrotra.actionmoments.processing

internal suspend fun applyJob2(
    shouldApply: () -> Boolean,
    partial: ClipRecallEngine.PartialRecall,
    selectedTemplateProvider: () -> PreferenceTemplateEngine.Template,
    scanUseCase: ScanVideoUseCase,
    videoDurationMsProvider: () -> Long,
    onPartialUpdate: (AnalysisPartialUiUpdate) -> Unit
) {
    // When shouldApply returns false, nothing is built and onPartialUpdate is not called.
    if (!shouldApply()) {
        return
    }

    // The template and duration are fetched at apply time, after the check, not earlier.
    val uiUpdate = buildAnalysisPartialUiUpdate(
        partial.clips,
        partial.progress,
        partial.diagnostics,
        selectedTemplateProvider(),
        scanUseCase,
        videoDurationMsProvider()
    )

    onPartialUpdate(uiUpdate)
}
