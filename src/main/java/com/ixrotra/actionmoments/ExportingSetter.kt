/*
 * Wraps the exporting flag state as a (Boolean) -> Unit that forwards to setExporting.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class ExportingSetter(private val exportingState: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setExporting(exportingState, it)
}
