/*
 * Keeps the analysis duration updated about every 100 ms while a scan runs, measured as wall-clock
 * time since the recorded start.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

@Composable
internal fun ScanElapsedTicker(
        scanning: MutableState<Boolean>,
        analysisStartMs: MutableLongState,
        analysisDurationMs: MutableLongState
) {
    LaunchedEffect(scanning.value, analysisStartMs.longValue) {
        // A start of zero or less means no start was recorded, so nothing is measured.
        if (!scanning.value || analysisStartMs.longValue <= 0L) return@LaunchedEffect
        while (scanning.value) {
            // coerceAtLeast holds the value at 0 if the system clock moves back past the start.
            analysisDurationMs.longValue = (System.currentTimeMillis() - analysisStartMs.longValue)
                    .coerceAtLeast(0L)
            delay(100L)
        }
    }
}
