package com.ixrotra.actionmoments

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCrypto
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.Surface
import com.ixrotra.actionmoments.stubs.CameraStubServer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import org.jcodec.api.FrameGrab
import org.jcodec.codecs.aac.AACDecoder
import org.jcodec.common.Codec
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.ColorUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * The host's media, shared by the start and the tests: Robolectric's MediaMetadataRetriever and
 * MediaExtractor answer only what is registered with them, so these shadows read the video that the
 * app opens, when it opens it, with jcodec (pure Java; H.264 and AAC in MP4): a file path or file
 * URI, or a camera stand-in's URL (the file that the stand-in serves there). A source that is no
 * video jcodec reads is left to Robolectric's own answers (retriever) or fails as a phone's would
 * (extractor).
 */
internal object HostMedia {
    /** The file behind the address [source] that the app opens, or null. */
    fun fileOf(source: Uri): File? = when (source.scheme?.lowercase()) {
        null, "file" -> source.path?.let(::File)
        "http", "https" -> CameraStubServer.fileAt(source.toString())
        else -> null
    }?.takeIf { it.isFile }

    /** A video's frames as MediaMetadataRetriever gives them, with its duration and size. */
    class Frames(val durationMs: Long, private val timesMs: List<Long>, private val bitmaps: List<Bitmap>) {
        val width get() = bitmaps[0].width
        val height get() = bitmaps[0].height

        /** The frame shown at [timeUs], or null outside the video. */
        fun at(timeUs: Long): Bitmap? {
            val ms = timeUs / 1000L
            if (ms !in 0..durationMs) return null
            return bitmaps[timesMs.indexOfLast { it <= ms }.coerceAtLeast(0)]
        }
    }

    /** Decoded videos of the running app, by file (a test's new app starts afresh). */
    private val decoded = WeakHashMap<Application, MutableMap<String, Frames?>>()

    fun framesOf(source: Uri): Frames? {
        val file = fileOf(source) ?: return null
        val key = "${file.absolutePath}:${file.length()}:${file.lastModified()}"
        return synchronized(decoded) {
            decoded.getOrPut(RuntimeEnvironment.getApplication()) { mutableMapOf() }
                .getOrPut(key) { runCatching { decodeFrames(file) }.getOrNull() }
        }
    }

    private fun decodeFrames(file: File): Frames = NIOUtils.readableChannel(file).use { channel ->
        val grab = FrameGrab.createFrameGrab(channel)
        val frames = generateSequence { grab.nativeFrameWithMetadata }
            .map { (it.timestamp * 1000.0).toLong() to it.picture.toBitmap() }
            .sortedBy { it.first }
            .toList()
        check(frames.isNotEmpty()) { "no video frames in $file" }
        val durationMs = (grab.videoTrack.meta.totalDuration * 1000.0).toLong().coerceAtLeast(frames.last().first + 1)
        Frames(durationMs, frames.map { it.first }, frames.map { it.second })
    }

    class Sample(val data: ByteArray, val timeUs: Long, val sync: Boolean)

    /** One track as MediaExtractor gives it: its format and its samples in file order. */
    class Track(val samples: List<Sample>, private val setUp: MediaFormat.() -> Unit) {
        fun format() = MediaFormat().apply {
            setUp()
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, samples.maxOfOrNull { it.data.size } ?: 0)
        }
    }

    private val MIMES = mapOf(
        Codec.H264 to MediaFormat.MIMETYPE_VIDEO_AVC,
        Codec.MPEG4 to MediaFormat.MIMETYPE_VIDEO_MPEG4,
        Codec.AAC to MediaFormat.MIMETYPE_AUDIO_AAC,
        Codec.MP3 to MediaFormat.MIMETYPE_AUDIO_MPEG
    )

    /** The tracks of the MP4 file behind [source], each sample with its bytes, time and key-frame flag. */
    fun tracksOf(source: Uri): List<Track>? {
        val file = fileOf(source) ?: return null
        return runCatching {
            NIOUtils.readableChannel(file).use { channel ->
                MP4Demuxer.createMP4Demuxer(channel).tracks.mapNotNull { track ->
                    val meta = track.meta
                    val mime = MIMES[meta.codec] ?: return@mapNotNull null
                    val samples = generateSequence { track.nextFrame() }
                        .map { Sample(NIOUtils.toArray(it.data), it.pts * 1_000_000L / it.timescale, it.isKeyFrame) }
                        .toList()
                    Track(samples) {
                        setString(MediaFormat.KEY_MIME, mime)
                        setLong(MediaFormat.KEY_DURATION, (meta.totalDuration * 1_000_000.0).toLong())
                        meta.videoCodecMeta?.size?.let {
                            setInteger(MediaFormat.KEY_WIDTH, it.width)
                            setInteger(MediaFormat.KEY_HEIGHT, it.height)
                        }
                        meta.audioCodecMeta?.let {
                            setInteger(MediaFormat.KEY_SAMPLE_RATE, it.sampleRate)
                            // As on a phone: csd-0 is the AudioSpecificConfig, and the channel count
                            // its 4 bits after the object type (5) and the rate index (4).
                            val config = meta.codecPrivate
                            setInteger(MediaFormat.KEY_CHANNEL_COUNT, config?.let { c -> (c.get(c.position() + 1).toInt() shr 3) and 0x0F } ?: it.channelCount)
                            config?.let { c -> setByteBuffer("csd-0", c.duplicate()) }
                        }
                    }
                }
            }
        }.getOrNull()
    }

    fun Bitmap.fitInto(width: Int, height: Int): Bitmap {
        val scale = minOf(width.toFloat() / this.width, height.toFloat() / this.height)
        return Bitmap.createScaledBitmap(this, (this.width * scale).toInt().coerceAtLeast(1), (this.height * scale).toInt().coerceAtLeast(1), true)
    }

    private fun Picture.toBitmap(): Bitmap {
        val rgb = Picture.create(width, height, ColorSpace.RGB)
        ColorUtil.getTransform(color, ColorSpace.RGB).transform(this, rgb)
        val w = croppedWidth
        val h = croppedHeight
        val data = rgb.getPlaneData(0)
        val pixels = IntArray(w * h) { i ->
            val at = ((i / w + startY) * width + (i % w + startX)) * 3
            // jcodec keeps samples as signed bytes offset by -128.
            val r = data[at] + 128
            val g = data[at + 1] + 128
            val b = data[at + 2] + 128
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}

/**
 * A phone's AAC decoder for Robolectric's MediaCodec: each access unit in, its 16-bit PCM out in
 * native byte order, decoded by jcodec's AACDecoder set up from the format's csd-0.
 */
internal class HostAacDecoder : ShadowMediaCodec.CodecConfig.Codec {
    private var decoder: AACDecoder? = null

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        decoder = AACDecoder(checkNotNull(format.getByteBuffer("csd-0")) { "no csd-0" }.duplicate())
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        if (!input.hasRemaining()) return // the end of stream
        val pcm = checkNotNull(decoder).decodeFrame(input, ByteBuffer.allocate(output.remaining()))
        val samples = pcm.data.order(if (pcm.format.isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        output.order(ByteOrder.nativeOrder())
        while (samples.hasRemaining()) output.putShort(samples.get())
    }

    companion object {
        /** Buffers that hold any AAC frame in and its PCM out (up to 8 channels of 2048 samples). */
        fun register() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16, HostAacDecoder()))
    }
}

/**
 * MediaMetadataRetriever on the host: the duration, size and frames of the video the app opens (a
 * frame request at any time gets the frame shown then, full size or fitted into the size asked).
 */
@Implements(MediaMetadataRetriever::class)
open class HostMediaMetadataRetrieverShadow : ShadowMediaMetadataRetriever() {
    private var video: HostMedia.Frames? = null

    @Implementation
    override fun setDataSource(path: String) {
        video = HostMedia.framesOf(Uri.parse(path))
        super.setDataSource(path)
    }

    @Implementation
    override fun setDataSource(uri: String, headers: Map<String, String>) {
        video = HostMedia.framesOf(Uri.parse(uri))
        super.setDataSource(uri, headers)
    }

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        video = HostMedia.framesOf(uri)
        super.setDataSource(context, uri)
    }

    @Implementation
    override fun extractMetadata(keyCode: Int): String? = video?.let {
        when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> it.durationMs.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> it.width.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> it.height.toString()
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> "yes"
            else -> null
        }
    } ?: super.extractMetadata(keyCode)

    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
        video?.at(timeUs) ?: super.getFrameAtTime(timeUs, option)

    @Implementation
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        with(HostMedia) { video?.at(timeUs)?.fitInto(width, height) } ?: super.getScaledFrameAtTime(timeUs, option, width, height)
}

/**
 * MediaExtractor on the host: the tracks of the MP4 file the app opens, read sample by sample; the
 * selected tracks' samples come in time order, and a seek goes to a sync sample as [seekTo]'s mode says.
 */
@Implements(MediaExtractor::class)
class HostMediaExtractorShadow {
    private var tracks: List<HostMedia.Track> = emptyList()
    private var positions = IntArray(0)
    private val selected = sortedSetOf<Int>()

    private fun open(source: Uri) {
        tracks = HostMedia.tracksOf(source) ?: throw IOException("no readable video at $source")
        positions = IntArray(tracks.size)
    }

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = open(uri)

    @Implementation
    protected fun setDataSource(path: String, headers: Map<String, String>?) = open(Uri.parse(path))

    @Implementation
    protected fun setDataSource(path: String) = open(Uri.parse(path))

    @Implementation
    protected fun getTrackCount(): Int = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat = tracks[index].format()

    @Implementation
    protected fun selectTrack(index: Int) {
        selected += index
    }

    @Implementation
    protected fun unselectTrack(index: Int) {
        selected -= index
    }

    /** The selected track whose next sample comes first, or null at the end. */
    private fun current(): Int? = selected.filter { positions[it] < tracks[it].samples.size }
        .minByOrNull { tracks[it].samples[positions[it]].timeUs }

    private fun sample(): HostMedia.Sample? = current()?.let { tracks[it].samples[positions[it]] }

    @Implementation
    protected fun getSampleTrackIndex(): Int = current() ?: -1

    @Implementation
    protected fun getSampleTime(): Long = sample()?.timeUs ?: -1L

    @Implementation
    protected fun getSampleFlags(): Int = if (sample()?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val data = sample()?.data ?: return -1
        buffer.position(offset)
        buffer.put(data)
        buffer.limit(offset + data.size)
        buffer.position(offset)
        return data.size
    }

    @Implementation
    protected fun advance(): Boolean {
        positions[current() ?: return false]++
        return current() != null
    }

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        for (index in selected) {
            val syncs = tracks[index].samples.withIndex().filter { it.value.sync }
            val before = syncs.lastOrNull { it.value.timeUs <= timeUs } ?: syncs.firstOrNull()
            val after = syncs.firstOrNull { it.value.timeUs >= timeUs } ?: syncs.lastOrNull()
            val target = when (mode) {
                MediaExtractor.SEEK_TO_NEXT_SYNC -> after
                MediaExtractor.SEEK_TO_CLOSEST_SYNC ->
                    listOfNotNull(before, after).minByOrNull { kotlin.math.abs(it.value.timeUs - timeUs) }
                else -> before
            }
            positions[index] = target?.index ?: 0
        }
    }
}
