/*
 * Extracts a small preview frame at a scrub position in a video and publishes the bitmap and its
 * timestamp as Compose state. maybeCapture throttles calls and skips targets near the frame
 * already shown. It then replaces any running extraction with a coroutine that decodes on the IO
 * dispatcher through extractPreviewFrameBitmap. isActiveRequest is checked before and after
 * decoding, so a frame for an old request is thrown away.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SamplingPreviewController {
    // 采样预览：scrub 时刷新中心预览图。
    var bitmap: Bitmap? by mutableStateOf(null)
        internal set
    var sampleMs: Long by mutableLongStateOf(-1L)
        internal set
    private var lastPreviewAtMs: Long by mutableLongStateOf(0L)
    private var previewJob: Job? = null

    fun reset() {
        previewJob?.cancel()
        previewJob = null
        bitmap = null
        sampleMs = -1L
        lastPreviewAtMs = 0L
    }

    fun maybeCapture(
        scope: CoroutineScope,
        context: Context,
        video: Uri,
        targetMs: Long,
        isActiveRequest: () -> Boolean
    ) {
        // 高频 seek 下做最小浪费：节流 + 只在变化足够大时提取
        val now = System.currentTimeMillis()
        // Example: after a capture starts at 1000 ms, calls before 1120 ms return early, and only
        // a call that starts a capture moves this time forward.
        if (now - lastPreviewAtMs < 120L) return
        val last = sampleMs
        // This compares against the last frame actually shown. When sampleMs is -1 after a reset,
        // targets from 0 to 248 ms are skipped until some frame lands.
        if (abs(targetMs - last) < 250L) return
        lastPreviewAtMs = now

        // The blocking decode is not interrupted, but withContext throws on return once its
        // coroutine has been cancelled, so a superseded frame is never assigned.
        previewJob?.cancel()
        previewJob = scope.launch {
            if (!isActiveRequest()) return@launch
            val frame = withContext(Dispatchers.IO) {
                extractPreviewFrameBitmap(context, video, targetMs)
            } ?: return@launch
            if (!isActiveRequest()) return@launch
            bitmap = frame
            sampleMs = targetMs
        }
    }

    internal fun extractPreviewFrameBitmap(context: Context, uri: Uri, timeMs: Long): Bitmap? {
        // 采样预览用缩放抽帧（API 27+）
        val retriever = MediaMetadataRetriever()
        return runCatching {
            retriever.setDataSourceCompat(context, uri)
            // Negative targets are clamped to 0 before the conversion to microseconds, which is
            // the unit the retriever uses.
            val timeUs = timeMs.coerceAtLeast(0L) * 1000L
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Produces a frame that fits within 240x136 and keeps its aspect ratio; older APIs
                // get a full-size frame.
                retriever.getScaledFrameAtTime(
                    timeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST,
                    240,
                    136
                )
            } else {
                retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
            }
        }.getOrNull().also {
            // Release runs on success and on failure, and its own errors are ignored; any failure
            // while decoding returns null.
            runCatching { retriever.release() }
        }
    }
}
