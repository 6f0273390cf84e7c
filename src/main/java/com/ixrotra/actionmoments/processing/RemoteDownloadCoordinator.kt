/*
 * Copies a remote camera video into local cache in the background and publishes the cached URI,
 * progress and transfer speed as Compose state. launchPrefetch runs the copy through the brand
 * router, and its progress callbacks go to recordPrefetchProgress. A separate cache phase is
 * opened by beginCachePhase, fed by recordCacheProgress and closed by endCachePhase. Both progress
 * paths write to one speed sample and to bytesPerSecond. resolveExportUri reads the result and
 * waits for a prefetch that is still active before it falls back to the remote URL or to the
 * caller's URI.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.camera.RemoteCameraBrandRouter
import com.ixrotra.actionmoments.camera.logLrvExperimentTiming
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemoteDownloadCoordinator {
    // 两个独立进度条的数据源：prefetchFraction = 后台 prefetch 原片进度，0..1；
    // cacheDownloadFraction = 缓存阶段下载进度，0..1。
    var cachedUri: Uri? by mutableStateOf(null)
        private set
    var remoteUrl: Uri? by mutableStateOf(null)
        private set
    var prefetchActive: Boolean by mutableStateOf(false)
        private set
    var prefetchFraction: Float? by mutableStateOf(null)
        private set
    var cacheDownloadFraction: Float? by mutableStateOf(null)
        private set
    var bytesPerSecond: Long? by mutableStateOf(null)
        private set

    // 速度采样需要跨 callback 维持上一次的字节数和时间点。
    private var sampleBytes: Long by mutableLongStateOf(-1L)
    private var sampleAtMs: Long by mutableLongStateOf(0L)

    /**
     * Only launchPrefetch sets this and only resetPrefetch clears it, so hasPrefetchJob stays true
     * after the job finishes.
     */
    private var prefetchJob: Job? = null

    val hasPrefetchJob: Boolean get() = prefetchJob != null

    /**
     * Cancelling makes the coroutine rethrow CancellationException, so it skips its own cleanup
     * lines; prefetchActive is cleared here, but bytesPerSecond is left as it is.
     */
    fun resetPrefetch() {
        prefetchJob?.cancel()
        prefetchJob = null
        cachedUri = null
        remoteUrl = null
        prefetchActive = false
        prefetchFraction = null
    }

    /**
     * Clears the speed baseline, so the first cache callback starts a fresh sample instead of
     * taking a difference against the prefetch byte count.
     */
    fun beginCachePhase() {
        bytesPerSecond = null
        sampleBytes = -1L
        sampleAtMs = 0L
        cacheDownloadFraction = 0f
    }

    fun endCachePhase() {
        bytesPerSecond = null
        cacheDownloadFraction = null
    }

    fun recordCacheProgress(bytesCopied: Long, fraction: Float?) {
        if (fraction != null) {
            cacheDownloadFraction = fraction.coerceIn(0f, 1f)
        }
        recordSpeedSample(bytesCopied)
    }

    fun recordPrefetchProgress(bytesCopied: Long, fraction: Float?) {
        if (fraction != null) {
            prefetchFraction = fraction.coerceIn(0f, 1f)
        }
        recordSpeedSample(bytesCopied)
    }

    private fun recordSpeedSample(bytesCopied: Long) {
        val now = System.currentTimeMillis()
        val prevBytes = sampleBytes
        val prevAt = sampleAtMs
        // The first call after a reset only stores the baseline, so bytesPerSecond keeps its
        // previous value.
        if (prevBytes < 0L || prevAt == 0L) {
            sampleBytes = bytesCopied
            sampleAtMs = now
            return
        }
        val dt = now - prevAt
        if (dt < 600L) return  // 至少 600ms 才重算，避免抖动
        val dBytes = bytesCopied - prevBytes
        if (dBytes < 0) return  // 进度回退，跳过
        // Example: 3,000,000 bytes over 750 ms gives 3,000,000 * 1000 / 750 = 4,000,000 bytes per
        // second. Multiplying before dividing keeps short intervals from truncating to zero, and
        // dt is at least 600, so it is never zero here.
        bytesPerSecond = dBytes * 1000L / dt
        sampleBytes = bytesCopied
        sampleAtMs = now
    }

    fun launchPrefetch(
        scope: CoroutineScope,
        brandRouter: RemoteCameraBrandRouter,
        currentSsid: String?,
        pendingGoProSsid: String?,
        originalDownloadUrl: String,
        originalDisplayName: String,
        logTag: String
    ) {
        // 在后台把远端原视频拉到 cache。
        remoteUrl = Uri.parse(originalDownloadUrl)
        val originalItem = CameraVideoItem(originalDownloadUrl, originalDisplayName, originalDownloadUrl)

        prefetchActive = true
        prefetchFraction = 0f
        // Resets the speed baseline so that no leftover sample from an earlier run is used in the
        // difference.
        sampleBytes = -1L
        sampleAtMs = 0L
        prefetchJob = scope.launch {
            val startNs = System.nanoTime()
            runCatching {
                brandRouter.prepareVideoForAnalysis(
                    currentSsid = currentSsid,
                    pendingGoProWifiSsid = pendingGoProSsid,
                    item = originalItem,
                    onProgress = { update ->
                        recordPrefetchProgress(update.bytesCopied, update.fraction)
                    }
                )
            }.onSuccess { result ->
                cachedUri = result.uri
                // Marks the copy as complete whatever fraction the last onProgress call reported,
                // including null.
                prefetchFraction = 1f
                val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
                logLrvExperimentTiming(
                    "prefetch-original",
                    originalItem.displayName,
                    elapsedMs,
                    "fileSizeBytes=${result.fileSizeBytes} reused=${result.reusedExisting}"
                )
            }.onFailure { error ->
                // A cancelled prefetch ends here and leaves the state to whoever reset it.
                if (error is CancellationException) throw error
                Log.w(logTag, "original prefetch failed", error)
            }
            // This runs after a success or after a failure that is not a cancellation; after a
            // failure cachedUri stays null.
            prefetchActive = false
            bytesPerSecond = null
        }
    }

    /**
     * Tries sources in this order: the cached URI, then the result of an active prefetch after
     * waiting for it, then remoteUrl, then fallback. If resetPrefetch runs during the join, both
     * URIs are null and fallback is returned.
     */
    suspend fun resolveExportUri(
        fallback: Uri,
        onWaitingForPrefetch: () -> Unit
    ): Uri {
        cachedUri?.let { return it }
        val job = prefetchJob
        if (job != null && prefetchActive) {
            onWaitingForPrefetch()
            job.join()
        }
        return cachedUri ?: remoteUrl ?: fallback
    }

    fun debugSnapshot(): String =
        "prefetchJob=${prefetchJob != null} cached=${cachedUri != null} active=$prefetchActive fraction=$prefetchFraction"
}
