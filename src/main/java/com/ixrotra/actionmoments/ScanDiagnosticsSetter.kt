/*
 * Adapts the scan diagnostics state to a (PipelineDiagnostics?) -> Unit. Each value, including
 * null, is passed with the held state to setScanDiagnostics.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

import com.ixrotra.actionmoments.processing.ClipRecallEngine

internal class ScanDiagnosticsSetter(
    private val scanDiagnosticsState: MutableState<ClipRecallEngine.PipelineDiagnostics?>,
) : (ClipRecallEngine.PipelineDiagnostics?) -> Unit {
    override fun invoke(it: ClipRecallEngine.PipelineDiagnostics?) =
        setScanDiagnostics(scanDiagnosticsState, it)
}
