/*
 * Builds a UI update from a partial recall and passes it to the callback, only when the caller's
 * gate allows it.
 */
package com.ixrotra.actionmoments.processing

internal suspend fun applyPartialRecallIfActive(
    shouldApply: () -> Boolean,
    partial: ClipRecallEngine.PartialRecall,
    selectedTemplateProvider: () -> PreferenceTemplateEngine.Template,
    scanUseCase: ScanVideoUseCase,
    videoDurationMsProvider: () -> Long,
    onPartialUpdate: (AnalysisPartialUiUpdate) -> Unit
) {
    // Checked first, so a rejected partial skips the template and duration lookups.
    if (!shouldApply()) {
        return
    }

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
