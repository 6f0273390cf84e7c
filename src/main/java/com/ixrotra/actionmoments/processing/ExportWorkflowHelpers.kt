/*
 * Wraps the export use case for the UI. It calls a before hook, runs the blocking export on the IO
 * dispatcher and turns the summary into a localized message. It then runs the after hook whether
 * the export finished, threw or was cancelled.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.net.Uri

import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.CandidateClip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runExportSelectionWorkflow(
    context: Context,
    video: Uri,
    clips: List<CandidateClip>,
    exportUseCase: ExportSelectionUseCase,
    onBeforeExport: () -> Unit,
    onProgress: (ExportSelectionUseCase.Progress) -> Unit,
    onAfterExport: () -> Unit,
): String {
    onBeforeExport()
    try {
        // The export blocks, so it runs off the caller's dispatcher. onProgress is therefore
        // invoked on an IO worker thread, and callbacks that touch the UI must switch threads
        // themselves.
        val summary = withContext(Dispatchers.IO) {
            exportUseCase.run(
                video = video,
                clips = clips,
                onProgress = onProgress,
            )
        }
        return buildExportSummaryText(context, summary)
    } finally {
        onAfterExport()
    }
}

internal fun buildExportSummaryText(
    context: Context,
    summary: ExportSelectionUseCase.Summary,
): String {
    // With no failures, the message shows only the success and selected counts. Otherwise it adds
    // the failure count and the first error, using the unknown-error string when that message is
    // null.
    return if (summary.failedCount == 0) {
        context.getString(
            R.string.toast_export_done,
            summary.successCount,
            summary.selectedCount,
        )
    } else {
        context.getString(
            R.string.toast_export_done_with_failures,
            summary.successCount,
            summary.selectedCount,
            summary.failedCount,
            summary.firstError ?: context.getString(R.string.toast_export_unknown_error),
        )
    }
}
