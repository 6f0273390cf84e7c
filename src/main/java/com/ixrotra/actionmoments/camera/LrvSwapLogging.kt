/*
 * Writes debug log lines under one shared tag that record whether an LRV URL replaced the original
 * and record labeled elapsed timings.
 */
package com.ixrotra.actionmoments.camera

import android.util.Log

private const val LRV_SWAP_LOG_TAG = "WindowedAnalysis"

internal fun logLrvSwap(originalUrl: String, lrvUrl: String?) {
    Log.d(
        LRV_SWAP_LOG_TAG,
        "lrv-swap original=$originalUrl mapped=${lrvUrl ?: "<none>"} applied=${lrvUrl != null}"
    )
}

internal fun logLrvExperimentTiming(
    label: String,
    displayName: String,
    elapsedMs: Long,
    extra: String = ""
) {
    Log.d(
        LRV_SWAP_LOG_TAG,
        "lrv-timing label=$label name=$displayName elapsedMs=$elapsedMs $extra".trim()
    )
}
