/*
 * Turns the export progress state into a (Progress?) -> Unit; each value, null included, goes to
 * setExportProgress along with the held state.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.processing.ExportSelectionUseCase

internal class ExportProgressSetter(
    private val exportProgressState: MutableState<ExportSelectionUseCase.Progress?>,
) : (ExportSelectionUseCase.Progress?) -> Unit {
    override fun invoke(it: ExportSelectionUseCase.Progress?) =
        setExportProgress(exportProgressState, it)
}
