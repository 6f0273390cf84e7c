package com.ixrotra.actionmoments.processing

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.annotation.StringRes

import com.ixrotra.actionmoments.R

import java.io.File
import java.nio.ByteBuffer

/**
 * Saves one clip of a video as its own MP4 file.
 *
 * The samples of the clip's time range are copied as they are (no re-encoding) from the source with
 * MediaExtractor into a new file with MediaMuxer: the video track is required, the first audio track
 * is copied when there is one. The video part starts at the key frame at or before the clip start,
 * so the file plays from its first frame; its timestamps start at zero.
 *
 * The file goes where the user's videos go: MediaStore's Movies/ActionMoments on Android 10 and later
 * (kept pending until it is complete), the public Movies/ActionMoments folder below that.
 *
 * Failures come back as a failed Result whose message is one of the export_error_* texts.
 */
class ClipExporter(private val context: Context) {

    /** A failure with a user-facing message; anything else is reported as export_error_generic. */
    private class ExportException(message: String) : Exception(message)

    /** The open output: its Uri, the descriptor the muxer writes to, and how to keep or drop it. */
    private class ExportTarget(
        val uri: Uri,
        val descriptor: ParcelFileDescriptor,
        val commit: () -> Unit,
        val discard: () -> Unit,
    )

    fun export(video: Uri, startMs: Long, endMs: Long): Result<Uri> {
        var target: ExportTarget? = null
        val extractor = MediaExtractor()
        return try {
            // The range is checked before the source is opened.
            if (startMs < 0L) fail(R.string.export_error_start_negative)
            if (endMs <= startMs) fail(R.string.export_error_invalid_range)
            if (endMs - startMs < MIN_CLIP_MS) fail(R.string.export_error_too_short)

            extractor.setDataSource(context, video, null)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            if (formats.isEmpty()) fail(R.string.export_error_no_track)
            val videoTrack = formats.indexOfFirst { it.mime().startsWith("video/") }
            if (videoTrack < 0) fail(R.string.export_error_no_video_track)
            val audioTrack = formats.indexOfFirst { it.mime().startsWith("audio/") }

            // The video track's duration, else the longest track's.
            val durationUs = formats[videoTrack].longOrNull(MediaFormat.KEY_DURATION)
                ?: formats.mapNotNull { it.longOrNull(MediaFormat.KEY_DURATION) }.maxOrNull()
            if (durationUs == null || durationUs <= 0L) fail(R.string.export_error_no_duration)
            val startUs = startMs * 1000L
            if (startUs >= durationUs) fail(R.string.export_error_start_out_of_range)
            // An end past the source's end is cut to the source's end.
            val endUs = minOf(endMs * 1000L, durationUs)
            if (endUs - startUs < MIN_CLIP_MS * 1000L) fail(R.string.export_error_too_short)

            val opened = createTarget(displayName(startMs, endMs))
            target = opened
            val muxer = MediaMuxer(opened.descriptor.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                formats[videoTrack].intOrNull(MediaFormat.KEY_ROTATION)?.let { muxer.setOrientationHint(it) }
                val videoOut = muxer.addTrack(formats[videoTrack])
                val audioOut = if (audioTrack >= 0) muxer.addTrack(formats[audioTrack]) else -1
                muxer.start()

                val bufferSize = formats.mapNotNull { it.intOrNull(MediaFormat.KEY_MAX_INPUT_SIZE) }
                    .maxOrNull()?.takeIf { it > 0 } ?: DEFAULT_BUFFER_SIZE
                val buffer = ByteBuffer.allocateDirect(bufferSize)
                val video = copyTrack(extractor, videoTrack, muxer, videoOut, buffer, startUs, endUs, null)
                val audioCount = if (audioTrack >= 0) {
                    copyTrack(extractor, audioTrack, muxer, audioOut, buffer, video.baseUs, endUs, video.baseUs).count
                } else {
                    0
                }
                if (video.count == 0 && audioCount == 0) fail(R.string.export_error_no_samples)
                if (video.count == 0) fail(R.string.export_error_no_video_samples)
                muxer.stop()
            } finally {
                muxer.release()
            }
            opened.descriptor.close()
            opened.commit()
            Result.success(opened.uri)
        } catch (error: Exception) {
            target?.let { runCatching { it.descriptor.close() }; runCatching { it.discard() } }
            Result.failure(
                error as? ExportException
                    ?: ExportException(context.getString(R.string.export_error_generic)).apply { initCause(error) },
            )
        } finally {
            extractor.release()
        }
    }

    private class CopiedTrack(val count: Int, val baseUs: Long)

    /**
     * Copies the samples of one track from the sync sample at or before [fromUs] up to [endUs]
     * (exclusive). Timestamps are shifted by [baseUs], or by the first copied sample's time when
     * null; samples before [fromUs] that precede the base are skipped.
     */
    private fun copyTrack(
        extractor: MediaExtractor,
        track: Int,
        muxer: MediaMuxer,
        outTrack: Int,
        buffer: ByteBuffer,
        fromUs: Long,
        endUs: Long,
        baseUs: Long?,
    ): CopiedTrack {
        // One track is selected at a time; the tracks are written one after another.
        extractor.selectTrack(track)
        extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val info = MediaCodec.BufferInfo()
        var base = baseUs
        var count = 0
        try {
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                val timeUs = extractor.sampleTime
                if (size < 0 || timeUs < 0L || timeUs >= endUs) break
                if (base == null) base = timeUs
                if (timeUs >= base) {
                    val keyFrame = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    info.set(0, size, timeUs - base, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    muxer.writeSampleData(outTrack, buffer, info)
                    count++
                }
                if (!extractor.advance()) break
            }
        } finally {
            extractor.unselectTrack(track)
        }
        return CopiedTrack(count, base ?: fromUs)
    }

    /**
     * Opens the output file: a pending MediaStore row on Android 10 and later, a file in the public
     * Movies folder (then handed to the media scanner) below that.
     */
    private fun createTarget(displayName: String): ExportTarget {
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, MIME_MP4)
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/$FOLDER_NAME")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = runCatching { resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) }
                .getOrNull() ?: fail(R.string.export_error_create_target_failed)
            val descriptor = runCatching { resolver.openFileDescriptor(uri, "rw") }.getOrNull()
            if (descriptor == null) {
                runCatching { resolver.delete(uri, null, null) }
                fail(R.string.export_error_create_target_failed)
            }
            return ExportTarget(
                uri = uri,
                descriptor = descriptor,
                commit = {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }, null, null)
                },
                discard = { resolver.delete(uri, null, null) },
            )
        }
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER_NAME)
        if (!folder.isDirectory && !folder.mkdirs()) fail(R.string.export_error_legacy_path_unavailable)
        val file = File(folder, displayName)
        val descriptor = runCatching {
            ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE,
            )
        }.getOrNull() ?: fail(R.string.export_error_create_target_failed)
        return ExportTarget(
            uri = Uri.fromFile(file),
            descriptor = descriptor,
            commit = { MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(MIME_MP4), null) },
            discard = { file.delete() },
        )
    }

    private fun displayName(startMs: Long, endMs: Long): String =
        "${FOLDER_NAME}_${System.currentTimeMillis()}_${startMs}-${endMs}.mp4"

    private fun fail(@StringRes message: Int): Nothing = throw ExportException(context.getString(message))

    private fun MediaFormat.mime(): String = getString(MediaFormat.KEY_MIME).orEmpty()

    private fun MediaFormat.longOrNull(key: String): Long? = if (containsKey(key)) getLong(key) else null

    private fun MediaFormat.intOrNull(key: String): Int? = if (containsKey(key)) getInteger(key) else null

    private companion object {
        const val FOLDER_NAME = "ActionMoments"
        const val MIME_MP4 = "video/mp4"
        const val MIN_CLIP_MS = 500L
        const val DEFAULT_BUFFER_SIZE = 1 shl 20
    }
}
