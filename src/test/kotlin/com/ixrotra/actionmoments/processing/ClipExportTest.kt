/*
 * Runs clip export end to end under Robolectric. A shadow extractor gives the registered tracks
 * sample times, and a stub provider under MediaStore.AUTHORITY receives the output rows. Every
 * source sample is a distinct int, so decoding an exported file back into ints shows exactly which
 * samples of which track were copied. Multi-clip export is driven through ExportSelectionAction to
 * check progress and the final toast. Error cases call ClipExporter or ExportSelectionUseCase
 * directly.
 */
package com.ixrotra.actionmoments.processing

import android.content.ContentUris
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.toMutableStateList
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.ExportSelectionAction
import com.ixrotra.actionmoments.MainActivity
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.stubs.MediaStoreStubProvider
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's ShadowMediaExtractor reads a track's registered bytes but has no sample times; this
 * adds them: every sample is SAMPLE_BYTES long, lasts SAMPLE_US and is a sync sample.
 */
@Implements(MediaExtractor::class)
class TimedMediaExtractorShadow : ShadowMediaExtractor() {
    /**
     * Returns the byte read offset of the current sample track, or null when no track is selected
     * or the offset has passed the end of its data. The offset is read by reflection from the
     * parent shadow's private fields "tracks", "sampleData" and "trackSampleReadPositions".
     */
    private fun position(): Int? {
        val track = sampleTrackIndex.takeIf { it >= 0 } ?: return null
        val sampleData = ReflectionHelpers.getField<ByteArray>(
            ReflectionHelpers.getField<List<Any>>(this, "tracks")[track], "sampleData")
        val position = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[track]
        return position.takeIf { it < sampleData.size }
    }

    @Implementation
    protected fun getSampleTime(): Long = position()?.let { it / SAMPLE_BYTES * SAMPLE_US } ?: -1L

    @Implementation
    protected fun getSampleFlags(): Int = MediaExtractor.SAMPLE_FLAG_SYNC

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")[sampleTrackIndex] =
            (timeUs / SAMPLE_US).toInt() * SAMPLE_BYTES
    }

    companion object {
        /**
         * Must equal the 4-byte int written per sample in registerSource. At 100 000 µs per
         * sample, the 20 s source holds 200 samples.
         */
        const val SAMPLE_BYTES = 4
        const val SAMPLE_US = 100_000L
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedMediaExtractorShadow::class])
class ClipExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val source = Uri.parse("content://com.example.videos/source.mp4")
    private lateinit var mediaStore: MediaStoreStubProvider

    @Before
    fun setUp() {
        // Inserts that ClipExporter makes into the media store land in this stub, which also
        // serves the files read by samplesOf.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStubProvider::class.java, MediaStore.AUTHORITY)
    }

    /** Registers a 20 s source: 200 samples per track, sample i of track t holding the int 1000 * t + i. */
    private fun registerSource(vararg mimes: String) = mimes.forEachIndexed { track, mime ->
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            setLong(MediaFormat.KEY_DURATION, 20_000_000L)
            // Reports one sample's size as the largest input size for the track.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, TimedMediaExtractorShadow.SAMPLE_BYTES)
        }
        // Track 0 holds 0..199 and track 1 holds 1000..1199, so each copied int shows its track
        // and sample index.
        val samples = ByteBuffer.allocate(200 * 4).apply { repeat(200) { putInt(track * 1000 + it) } }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, source), format, samples.array())
    }

    /** The ints written into an exported file, one per copied sample. */
    private fun samplesOf(uri: Uri): List<Int> {
        val bytes = ByteBuffer.wrap(mediaStore.fileOf(uri).readBytes())
        // ByteBuffer reads big-endian ints, matching putInt in registerSource.
        return List(bytes.remaining() / 4) { bytes.int }
    }

    private fun clip(id: String, startMs: Long, endMs: Long, selected: Boolean = true) =
        CandidateClip(id = id, startMs = startMs, endMs = endMs, reason = "motion", score = 80, selected = selected)

    /** Presses the export button's action (ExportSelectionAction) for [clips]; returns the toast shown. */
    private fun runExport(clips: List<CandidateClip>, progress: MutableList<ExportSelectionUseCase.Progress>): String {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val exporting = mutableStateOf(false)
        // Records every non-null progress value as it is set, so the test sees each step and not
        // only the last one.
        val exportProgress = object : MutableState<ExportSelectionUseCase.Progress?> {
            override var value: ExportSelectionUseCase.Progress? = null
                set(value) {
                    field = value
                    value?.let { progress += it }
                }

            override fun component1() = value
            override fun component2(): (ExportSelectionUseCase.Progress?) -> Unit = { value = it }
        }
        // runBlocking waits for coroutines the action launches in this scope, so the export has
        // finished before the assertions run.
        runBlocking {
            ExportSelectionAction(
                selectedVideo = mutableStateOf(source),
                scope = this,
                downloadCoordinator = RemoteDownloadCoordinator(),
                activity = activity,
                clips = clips.toMutableStateList(),
                exportUseCase = ExportSelectionUseCase(ClipExporter(activity)),
                exporting = exporting,
                exportProgress = exportProgress,
            ).invoke()
        }
        // The exporting flag must be back to false once the export completes.
        assertEquals(false, exporting.value)
        return ShadowToast.getTextOfLatestToast().toString()
    }

    private fun errorOf(result: Result<Uri>) = result.exceptionOrNull()?.message

    /** The exported rows of the media store: their Uri and IS_PENDING. */
    private fun exportedRows(): List<Pair<Uri, Int>> = context.contentResolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING), null, null, null,
    )!!.use { row ->
        buildList {
            while (row.moveToNext()) {
                add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getLong(0)) to row.getInt(1))
            }
        }
    }

    @Test
    fun exportsEachSelectedClipAsItsOwnFileWithProgressAndDoneToast() {
        registerSource("video/avc", "audio/mp4a-latm")
        val progress = mutableListOf<ExportSelectionUseCase.Progress>()

        val message = runExport(
            listOf(clip("a", 2_000, 5_000), clip("b", 6_000, 9_000, selected = false), clip("c", 10_000, 12_500)),
            progress,
        )

        // Only "a" and "c" are selected, giving 2 successes out of 2.
        assertEquals(context.getString(R.string.toast_export_done, 2, 2), message)
        // Progress is reported once per exported clip: index 1 with 1 success, then index 2 with 2
        // successes.
        assertEquals(listOf(1 to 1, 2 to 2), progress.map { it.currentIndex to it.successCount })
        assertEquals(listOf("a", "c"), progress.map { it.clip.id })
        val rows = exportedRows()
        assertEquals(listOf(0, 0), rows.map { it.second })
        // Video samples of the range first, then the audio samples of the same range.
        assertEquals((20 until 50) + (1020 until 1050), samplesOf(rows[0].first))
        assertEquals((100 until 125) + (1100 until 1125), samplesOf(rows[1].first))
    }

    @Test
    fun sourceWithoutVideoTrackEndsInNoVideoTrackError() {
        registerSource("audio/mp4a-latm")

        val result = ClipExporter(context).export(source, 2_000, 5_000)

        assertEquals(context.getString(R.string.export_error_no_video_track), errorOf(result))
        // A failed export leaves no row behind.
        assertEquals(emptyList<Pair<Uri, Int>>(), exportedRows())
    }

    @Test
    fun rangePastTheSourceEndFailsWhenItStartsThereAndIsCutWhenItEndsThere() {
        registerSource("video/avc", "audio/mp4a-latm")
        val exporter = ClipExporter(context)

        // A start of 20 500 ms lies past the 20 s source and fails. A clip from 18 000 to 25 000
        // ms is cut at the source end, giving samples 180 until 200.
        val pastEnd = exporter.export(source, 20_500, 23_000)
        val overEnd = exporter.export(source, 18_000, 25_000)

        assertEquals(context.getString(R.string.export_error_start_out_of_range), errorOf(pastEnd))
        assertEquals((180 until 200) + (1180 until 1200), samplesOf(overEnd.getOrThrow()))
        assertEquals(1, exportedRows().size)
    }

    @Test
    fun oneFailingClipAmongTwoGivesTheWithFailuresCounts() {
        registerSource("video/avc")
        val progress = mutableListOf<ExportSelectionUseCase.Progress>()

        // The 200 ms clip fails as too short, while "a" still exports its 30 video samples.
        val message = runExport(listOf(clip("a", 2_000, 5_000), clip("short", 7_000, 7_200)), progress)

        val tooShort = context.getString(R.string.export_error_too_short)
        // The format arguments are 1 success, 2 clips, 1 failure and the failure's message.
        assertEquals(context.getString(R.string.toast_export_done_with_failures, 1, 2, 1, tooShort), message)
        assertEquals(listOf(0, 1), progress.map { it.failedCount })
        assertEquals((20 until 50).toList(), samplesOf(exportedRows().single().first))
    }

    @Test
    fun firstFailureWithoutMessageShowsTheUnknownErrorText() {
        // The first failure has no message and the second does. The summary still takes the first
        // one, falling back to the unknown-error text.
        val failures = ArrayDeque(listOf(RuntimeException(), RuntimeException("later")))
        // A lambda stands in for the exporter, and each call pops the next queued failure.
        val useCase = ExportSelectionUseCase { _, _, _ -> Result.failure(failures.removeFirst()) }

        val summary = useCase.run(source, listOf(clip("a", 0, 1_000), clip("b", 1_000, 2_000)))

        val unknown = context.getString(R.string.toast_export_unknown_error)
        assertEquals(
            context.getString(R.string.toast_export_done_with_failures, 0, 2, 2, unknown),
            buildExportSummaryText(context, summary),
        )
    }

    @Test
    fun missingMediaStoreEndsInCreateTargetFailedError() {
        registerSource("video/avc")
        // Removing the media store provider makes creating the target row fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)

        val result = ClipExporter(context).export(source, 2_000, 5_000)

        assertEquals(context.getString(R.string.export_error_create_target_failed), errorOf(result))
    }
}
