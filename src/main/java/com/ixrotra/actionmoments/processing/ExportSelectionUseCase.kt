/*
 * Exports every selected candidate clip in list order through an injected function that takes the
 * video URI and the clip's start and end in ms. It counts successes and failures from each
 * returned Result, reports progress after each attempt, and returns a totals summary. The work
 * runs synchronously on the caller's thread.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri

import com.ixrotra.actionmoments.model.CandidateClip

import kotlin.Result

/**
 * An exception thrown by exportClip, rather than returned as a failed Result, ends run without a
 * Summary.
 */
class ExportSelectionUseCase(
    private val exportClip: (Uri, Long, Long) -> Result<Uri>,
) {
    /**
     * currentIndex is 1-based among selected clips only, and both counts already include the clip
     * just attempted.
     */
    data class Progress(
        val currentIndex: Int,
        val totalCount: Int,
        val clip: CandidateClip,
        val successCount: Int,
        val failedCount: Int,
    )

    data class Summary(
        val selectedCount: Int,
        val successCount: Int,
        val failedCount: Int,
        val firstError: String?,
    )

    /**
     * Binds the use case to ClipExporter.export as its export function.
     */
    constructor(exporter: ClipExporter) : this(exporter::export)

    fun run(
        video: Uri,
        clips: List<CandidateClip>,
        onProgress: ((Progress) -> Unit)? = null,
    ): Summary {
        /**
         * Unselected clips are skipped. If none are selected, no progress is reported and the
         * summary is all zeros.
         */
        val selected = clips.filter { it.selected }
        var ok = 0
        var failed = 0
        var firstError: String? = null

        selected.forEachIndexed { index, clip ->
            val result = exportClip(video, clip.startMs, clip.endMs)
            if (result.isSuccess) {
                ok++
            } else {
                failed++
                if (failed == 1) {
                    // Only the first failure's message is kept, with a fallback when the exception
                    // has no message (the summary text then uses toast_export_unknown_error).
                    firstError = result.exceptionOrNull()?.message
                }
            }
            // Example: on the third of five clips, after one failure, this reports index 3, total
            // 5, success 2 and failed 1.
            onProgress?.invoke(
                Progress(
                    currentIndex = index + 1,
                    totalCount = selected.size,
                    clip = clip,
                    successCount = ok,
                    failedCount = failed,
                ),
            )
        }
        return Summary(
            selectedCount = selected.size,
            successCount = ok,
            failedCount = failed,
            firstError = firstError,
        )
    }
}
