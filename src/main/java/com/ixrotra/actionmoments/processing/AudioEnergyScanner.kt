/*
 * Measures how loud a video's audio is over time and finds loud moments in it. scan opens the
 * source and picks the first track whose MIME starts with audio/. It drives a decoder through
 * decodePcm, whose callback adds each mono sample's square and a frame count to the bucket its
 * timestamp falls in. normalise then turns these sums into smoothed RMS values scaled to the peak.
 * detectEvents needs only the resulting ScanResult, and scan's finally block releases the codec
 * and extractor whatever the outcome.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Decodes a video's first audio track to 16-bit PCM (MediaExtractor + MediaCodec) and measures its
 * RMS energy per time bucket. A source without an audio track, or one that fails to decode, gives
 * an empty result, so the analysis goes on with video signals only.
 */
internal class AudioEnergyScanner(private val context: Context) {

    /**
     * bucketMs is raised to at least 1 in scan. maxScanBytes caps the compressed bytes fed to the
     * decoder; audio past the cap is never decoded, so its buckets stay at zero.
     */
    data class Config(
        val bucketMs: Long = 250L,
        val minFramesPerBucket: Int = 1,
        val smoothingRadius: Int = 1,
        val maxScanBytes: Long = 64L * 1024L * 1024L,
    )

    enum class EventKind { JUMP, SUSTAIN, BREAKOUT }

    data class Event(
        val centerMs: Long,
        val strength: Double,
        val kind: EventKind,
    )

    /** Energy per bucket, normalised to [0, 1] by the loudest bucket. */
    data class ScanResult(
        val energies: List<Float>,
        val bucketMs: Long,
    ) {
        val isEmpty: Boolean get() = energies.isEmpty()

        /**
         * BREAKOUT: a bucket rises by at least [breakoutJumpThreshold] out of quiet (the previous
         * bucket at most [breakoutQuietThreshold]). JUMP: any other rise of at least
         * [jumpThreshold] that is a local maximum. SUSTAIN: a run of at least [sustainMinBuckets]
         * buckets at or above [sustainThreshold], reported at the run's middle. Events come out in
         * time order; each sits at its bucket's centre.
         */
        fun detectEvents(
            jumpThreshold: Double,
            sustainThreshold: Double,
            sustainMinBuckets: Int,
            breakoutQuietThreshold: Double,
            breakoutJumpThreshold: Double,
        ): List<Event> {
            val events = mutableListOf<Event>()
            // Starts at 1 because each bucket is compared with the one before it. At the last
            // bucket next is negative infinity, so a large enough rise there always counts as a
            // local maximum.
            for (i in 1 until energies.size) {
                val previous = energies[i - 1].toDouble()
                val current = energies[i].toDouble()
                val rise = current - previous
                val next = energies.getOrNull(i + 1)?.toDouble() ?: Double.NEGATIVE_INFINITY
                when {
                    // BREAKOUT is tested first, so a bucket that also qualifies as a jump is
                    // reported only once. With a quiet threshold of 0.15 and a breakout threshold
                    // of 0.45, going from 0.1 to 0.6 is a BREAKOUT.
                    previous <= breakoutQuietThreshold && rise >= breakoutJumpThreshold ->
                        events += Event(centerOf(i), current, EventKind.BREAKOUT)
                    // Ties pass this test: for [0.2, 0.6, 0.6] with a threshold of 0.35, bucket 1
                    // is a JUMP even though bucket 2 is just as loud.
                    rise >= jumpThreshold && current >= next ->
                        events += Event(centerOf(i), current, EventKind.JUMP)
                }
            }
            var runStart = -1
            // Runs one index past the end, which counts as not loud, so a run that reaches the
            // last bucket is still closed and reported.
            for (i in 0..energies.size) {
                val loud = i < energies.size && energies[i] >= sustainThreshold
                if (loud && runStart < 0) runStart = i
                if (!loud && runStart >= 0) {
                    val length = i - runStart
                    if (length >= sustainMinBuckets.coerceAtLeast(1)) {
                        val mean = energies.subList(runStart, i).average()
                        // The strength is the run's mean energy. A run over buckets 3..6 (length
                        // 4) is reported at bucket 5, which is 1375 ms with 250 ms buckets.
                        events += Event(centerOf(runStart + length / 2), mean, EventKind.SUSTAIN)
                    }
                    runStart = -1
                }
            }
            // sortedBy is stable, so at equal centres the rise events stay ahead of SUSTAIN.
            return events.sortedBy { it.centerMs }
        }

        /**
         * With 250 ms buckets, bucket 2 is centred at 625 ms.
         */
        private fun centerOf(bucket: Int): Long = bucket * bucketMs + bucketMs / 2
    }

    fun scan(uri: Uri, durationMs: Long, config: Config): ScanResult {
        val bucketMs = config.bucketMs.coerceAtLeast(1L)
        val empty = ScanResult(emptyList(), bucketMs)
        // A non-positive duration returns before any media object is opened.
        if (durationMs <= 0L) return empty
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSourceCompat(context, uri)
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return empty
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()
            // The +1 gives a sample at exactly durationMs its own bucket; 10_000 ms at 250 ms
            // gives 41 buckets.
            val bucketCount = (durationMs / bucketMs + 1L).toInt()
            val sumSquares = DoubleArray(bucketCount)
            val frames = IntArray(bucketCount)
            decodePcm(extractor, decoder, config.maxScanBytes) { timeUs, sample ->
                val bucket = (timeUs / 1000L / bucketMs).toInt()
                if (bucket in 0 until bucketCount) {
                    sumSquares[bucket] += sample * sample
                    frames[bucket] += 1
                }
            }
            ScanResult(normalise(sumSquares, frames, config), bucketMs)
        } catch (t: Throwable) {
            Log.w(TAG, "audio scan skipped for $uri: ${t.message}")
            empty
        } finally {
            // Each step is wrapped on its own, so a failing stop still lets both releases run.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /** Feeds the track through the decoder and hands each PCM sample (-1..1) with its time to [onSample]. */
    private fun decodePcm(
        extractor: MediaExtractor,
        decoder: MediaCodec,
        maxScanBytes: Long,
        onSample: (Long, Double) -> Unit,
    ) {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var scannedBytes = 0L
        // Each pass queues at most one input buffer and drains at most one output buffer, each
        // wait bounded by TIMEOUT_US.
        while (true) {
            if (!inputDone) {
                val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (inIndex >= 0) {
                    val buffer = decoder.getInputBuffer(inIndex) ?: return
                    val size = extractor.readSampleData(buffer, 0)
                    // Once the cap is reached, the next input buffer carries only end of stream.
                    // The last data sample can therefore push the total past the cap.
                    if (size < 0 || scannedBytes >= maxScanBytes) {
                        decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        scannedBytes += size
                        decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (outIndex >= 0) {
                val output = decoder.getOutputBuffer(outIndex)
                if (output != null && info.size > 0) {
                    // The channel count and sample rate are read again for each buffer. Missing
                    // keys fall back to 1 channel and 44100 Hz.
                    val channels = runCatching {
                        decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }.getOrDefault(1).coerceAtLeast(1)
                    val rate = runCatching {
                        decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    }.getOrDefault(44_100).coerceAtLeast(1)
                    // The buffer is read as 16-bit samples in native byte order, limited to the
                    // valid range this output buffer reports.
                    val shorts = output.order(ByteOrder.nativeOrder()).apply {
                        position(info.offset)
                        limit(info.offset + info.size)
                    }.asShortBuffer()
                    var frame = 0L
                    // A trailing partial frame, with fewer shorts than channels, is skipped.
                    while (shorts.remaining() >= channels) {
                        var mixed = 0.0
                        repeat(channels) { mixed += shorts.get() / 32768.0 }
                        // A frame's time is the buffer's time plus its offset: frame 441 at 44100
                        // Hz lands 10_000 µs later.
                        onSample(info.presentationTimeUs + frame * 1_000_000L / rate, mixed / channels)
                        frame += 1
                    }
                }
                decoder.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else if (inputDone && outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return
            }
        }
    }

    /** RMS per bucket (buckets with too few frames count as silent), smoothed, scaled to the loudest. */
    private fun normalise(sumSquares: DoubleArray, frames: IntArray, config: Config): List<Float> {
        // The minimum is at least 1, so a bucket with no frames is 0 instead of being divided by
        // zero.
        val rms = DoubleArray(sumSquares.size) { index ->
            if (frames[index] < config.minFramesPerBucket.coerceAtLeast(1)) 0.0 else sqrt(sumSquares[index] / frames[index])
        }
        val radius = config.smoothingRadius.coerceAtLeast(0)
        // The window is clipped at the edges, so with radius 1 index 0 averages only buckets 0 and
        // 1.
        val smoothed = DoubleArray(rms.size) { index ->
            val from = (index - radius).coerceAtLeast(0)
            val to = (index + radius).coerceAtMost(rms.lastIndex)
            (from..to).sumOf { rms[it] } / (to - from + 1)
        }
        val peak = smoothed.maxOrNull() ?: 0.0
        // A fully silent track yields an empty list, so it looks the same as having no audio
        // track.
        if (peak <= 0.0) return emptyList()
        // For example, [0.1, 0.4, 0.2] becomes [0.25, 1, 0.5].
        return smoothed.map { (it / peak).toFloat() }
    }

    private companion object {
        const val TAG = "AudioEnergyScanner"
        const val TIMEOUT_US = 10_000L
    }
}
