/*
 * Decides clip-recall sampling settings for each media URI. Remote URIs get smaller frames,
 * time-bucketed frame requests, tuned or disabled audio scanning and deferred audio scans, while
 * local URIs keep the config's defaults. Every method is a pure function of its arguments, and the
 * object holds no state. resolveFrameRequestTimeMs rounds a time to a multiple of a bucket width,
 * and the zero width returned for local URIs leaves times unchanged.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri

import kotlin.math.max
import kotlin.math.min

internal object ClipRecallSamplingPolicy {
    /**
     * Floor for the remote frame size, so a tiny, zero or negative remote setting still yields a
     * usable frame.
     */
    private const val MIN_REMOTE_SAMPLE_FRAME_SIZE_PX = 24

    fun resolveSampleFrameSizePx(
        uri: Uri,
        config: ClipRecallEngine.RecallConfig,
    ): Int {
        if (!uri.isRemoteMediaUri()) {
            return config.sampleFrameSizePx
        }
        // The remote size can only shrink the frame, never enlarge it: with sampleFrameSizePx 160,
        // a remote setting of 10 becomes 24 and the result is 24, while a remote setting of 320
        // gives 160. If sampleFrameSizePx is below 24, that smaller value wins.
        val remoteSize = config.remoteSampleFrameSizePx.coerceAtLeast(MIN_REMOTE_SAMPLE_FRAME_SIZE_PX)
        return min(config.sampleFrameSizePx, remoteSize)
    }

    // 远程取帧使用时间桶；本地恒返回 0（按需精确取帧）。
    fun resolveFrameRequestBucketMs(
        uri: Uri,
        config: ClipRecallEngine.RecallConfig,
    ): Long {
        if (!uri.isRemoteMediaUri()) {
            return 0L
        }
        // A negative configured bucket is clamped to 0, which turns off rounding in
        // resolveFrameRequestTimeMs.
        return config.remoteSyncFrameCacheBucketMs.coerceAtLeast(0L)
    }

    fun resolveAudioScanConfig(
        uri: Uri,
        config: ClipRecallEngine.RecallConfig,
    ): AudioEnergyScanner.Config {
        if (!uri.isRemoteMediaUri()) {
            // Local media uses the scanner's default tuning, and none of the remote audio settings
            // apply.
            return AudioEnergyScanner.Config()
        }
        return AudioEnergyScanner.Config(
            bucketMs = config.remoteAudioBucketMs,
            minFramesPerBucket = config.remoteAudioMinFramesPerBucket,
            smoothingRadius = config.remoteAudioSmoothingRadius,
            maxScanBytes = config.remoteAudioMaxScanBytes,
        )
    }

    // 远程可按配置关闭音频信号；本地恒开。
    fun shouldScanAudio(
        uri: Uri,
        config: ClipRecallEngine.RecallConfig,
    ): Boolean {
        return !uri.isRemoteMediaUri() || config.remoteAudioSignalsEnabled
    }

    // 仅远程流式解析且需要扫音轨时推迟音频扫描；本地恒不推迟。
    fun shouldDeferAudioScan(
        uri: Uri,
        streaming: Boolean,
        config: ClipRecallEngine.RecallConfig,
    ): Boolean {
        return streaming && uri.isRemoteMediaUri() && shouldScanAudio(uri, config)
    }

    /**
     * UNIFORM gives max(sampleCount, minAdaptiveProbeCount). GOLDEN_RECURSIVE also raises the
     * budget to primaryHardSampleCap, which is itself floored at the minimum. Example: sampleCount
     * 8, minimum 12 and cap 40 give 12 for UNIFORM and 40 for GOLDEN_RECURSIVE.
     */
    fun computePrimarySampleBudget(
        sampleCount: Int,
        config: ClipRecallEngine.RecallConfig,
        adaptiveSamplingMode: ClipRecallEngine.AdaptiveSamplingMode,
    ): Int {
        val baseBudget = sampleCount.coerceAtLeast(config.minAdaptiveProbeCount)
        return when (adaptiveSamplingMode) {
            ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> baseBudget
            ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE ->
                max(baseBudget, config.primaryHardSampleCap.coerceAtLeast(config.minAdaptiveProbeCount))
        }
    }

    fun resolveFrameRequestTimeMs(
        timeMs: Long,
        bucketMs: Long,
    ): Long {
        val safeTimeMs = timeMs.coerceAtLeast(0L)
        val safeBucketMs = bucketMs.coerceAtLeast(0L)
        // A bucket of 0 or 1 ms means no rounding, so the clamped time is returned as is.
        if (safeBucketMs <= 1L) {
            return safeTimeMs
        }
        // Rounds to the nearest bucket multiple, with halves going up. With a 500 ms bucket, 1250
        // becomes (1250+250)/500=3, giving 1500, while 1249 becomes 2, giving 1000.
        val roundedBucketIndex = (safeTimeMs + safeBucketMs / 2L) / safeBucketMs
        return roundedBucketIndex * safeBucketMs
    }

    fun chooseAdaptiveIntervalForSampling(
        intervals: List<AdaptiveIntervalChoice>,
        latestPrimarySampleTimeMs: Long?,
        preferLocalitySampling: Boolean,
        localityWindowMs: Long,
    ): AdaptiveIntervalChoice {
        require(intervals.isNotEmpty()) { "intervals must not be empty" }
        // Without locality preference, an anchor time or a real choice, the caller's first
        // interval wins.
        if (!preferLocalitySampling || latestPrimarySampleTimeMs == null || intervals.size == 1) {
            return intervals.first()
        }

        // 优先在最近主采样点的局部窗口内挑选；窗口内为空时退回全部区间。
        val clusteredIntervals = intervals.filter { interval ->
            distanceToInterval(latestPrimarySampleTimeMs, interval) <= localityWindowMs.coerceAtLeast(0L)
        }
            .ifEmpty { intervals }

        // Ordering is highest score first, then the interval nearest the anchor, then the later
        // start.
        return clusteredIntervals.minWithOrNull(
            compareByDescending<AdaptiveIntervalChoice> { it.score }
                .thenBy { interval -> distanceToInterval(latestPrimarySampleTimeMs, interval) }
                .thenByDescending { it.startMs },
        ) ?: intervals.first()
    }

    /**
     * Bounds are inclusive, so a time inside the interval is 0 away. For an interval of 1000–2000,
     * time 2300 gives 300 and time 600 gives 400.
     */
    private fun distanceToInterval(
        timeMs: Long,
        interval: AdaptiveIntervalChoice,
    ): Long = when {
        timeMs < interval.startMs -> interval.startMs - timeMs
        timeMs > interval.endMs -> timeMs - interval.endMs
        else -> 0L
    }
}
