/*
 * Builds a synthetic video in the retriever shadow, runs the scan use case with two depth and
 * sampling combinations, and checks the candidates, the progress reports, the diagnostics and the
 * sampling preview. A third test checks that a retriever exception gives null instead of a
 * snapshot. The scan helper wraps the suspending scan in runBlocking and records every progress
 * callback as a fraction–diagnostics pair.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.SamplingMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Drives the analysis the way the screen does: ScanVideoUseCase(BaselineScanner(context)).scan(...)
 * over a 20 s video whose frames hold still except for a burst of motion between 4 s and 7 s.
 * The frames and the duration reach MediaMetadataRetriever through Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner::class)
class ScanVideoUseCaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This one uri is the key for the duration, the frames and the exception, so every
     * registration must use it.
     */
    private val uri = Uri.parse("content://com.ixrotra.test/burst.mp4")

    /**
     * Clears the shadow's registered metadata, frames and exceptions so that one test's video
     * cannot answer in the next test.
     */
    @After
    fun tearDown() = ShadowMediaMetadataRetriever.reset()

    /**
     * A 64x36 frame filled with the background colour, with a 16x16 white square at columns
     * squareX to squareX+15 and rows 10–25.
     */
    private fun frame(squareX: Int, background: Int): Bitmap =
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply {
            eraseColor(background)
            for (x in squareX until squareX + 16) for (y in 10 until 26) setPixel(x, y, Color.WHITE)
        }

    /** Every millisecond has a frame: the shadow answers exact times only. */
    private fun registerBurstVideo(durationMs: Long = 20_000L, burst: LongRange = 4_000L..7_000L) {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(context, uri),
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            durationMs.toString(),
        )
        val still = frame(squareX = 4, background = Color.rgb(90, 90, 90))
        // Eight burst frames: the square steps 6 px each time (x from 4 to 46), and the red and
        // green channels rise by 25 each time, from 20 to 195.
        val burstFrames = List(8) { index -> frame(squareX = 4 + index * 6, background = Color.rgb(20 + index * 25, 20 + index * 25, 60)) }
        // Registers 20 001 frames, one for each millisecond from 0 to 20 000 inclusive.
        for (timeMs in 0L..durationMs) {
            // Inside the burst the frame index is (t / 150) mod 8, so the picture changes every
            // 150 ms; for example, t = 4 500 gives 30 mod 8 = 6.
            val bitmap = if (timeMs in burst) burstFrames[((timeMs / 150) % burstFrames.size).toInt()] else still
            // The shadow keys frames by microseconds, hence the ×1000.
            ShadowMediaMetadataRetriever.addFrame(context, uri, timeMs * 1000L, bitmap)
            // The sampling preview asks for 240x136 frames.
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(context, uri), timeMs * 1000L, 240, 136, bitmap)
        }
    }

    private fun scan(
        useCase: ScanVideoUseCase,
        depth: AnalysisDepth,
        mode: SamplingMode,
        progress: MutableList<Pair<Float, ClipRecallEngine.PipelineDiagnostics>>,
        preview: SamplingPreviewController = SamplingPreviewController(),
    ) = runBlocking {
        // Progress pairs are appended in call order, so last() is the final report.
        useCase.scan(uri, depth, mode, preview) { fraction, diagnostics -> progress += fraction to diagnostics }
    }

    @Test
    fun scanFindsTheMotionBurstWithPartialsAndDiagnostics() {
        registerBurstVideo()
        val progress = mutableListOf<Pair<Float, ClipRecallEngine.PipelineDiagnostics>>()
        val preview = SamplingPreviewController()
        // An explicit preview controller is passed in so that its bitmap and sample time can be
        // checked afterwards.
        val snapshot = scan(ScanVideoUseCase(BaselineScanner(context)), AnalysisDepth.STANDARD, SamplingMode.UNIFORM, progress, preview)

        assertNotNull(snapshot)
        snapshot!!
        assertEquals(20_000L, snapshot.videoDurationMs)
        // The clip has to cover 4.5–6.5 s, which lets its edges fall up to 500 ms inside the 4–7 s
        // burst.
        val burstClip = snapshot.candidates.firstOrNull { it.startMs <= 4_500L && it.endMs >= 6_500L }
        assertNotNull("a clip covers 4-7 s: ${snapshot.candidates}", burstClip)
        // At most 10 s long, so the clip is not simply the whole 20 s video.
        assertTrue(burstClip!!.endMs - burstClip.startMs <= 10_000L)
        // At least one report before completion must already count sample points.
        assertTrue(progress.any { it.first < 1f && it.second.samplePointCount > 0 })
        assertEquals(1f, progress.last().first)
        val diagnostics = snapshot.diagnostics
        assertTrue(diagnostics.samplePointCount > 10)
        assertTrue(diagnostics.motionSignalCount > 0)
        // Only the duration and frames are registered, with no audio, so no audio signal is
        // expected.
        assertEquals(0, diagnostics.audioSignalCount)
        assertEquals(snapshot.candidates.size, diagnostics.finalCandidateCount)
        assertTrue(diagnostics.densityBins.isNotEmpty() && diagnostics.denseWindowRatios.isNotEmpty())
        // The preview followed the sampler to one of its sampled frames.
        assertNotNull(preview.bitmap)
        // The preview's sample time must lie within the 20 s duration.
        assertTrue(preview.sampleMs in 0L..20_000L)
    }

    @Test
    fun goldenRecursiveFastScanAlsoFindsTheBurst() {
        registerBurstVideo()
        val progress = mutableListOf<Pair<Float, ClipRecallEngine.PipelineDiagnostics>>()
        // FAST depth with GOLDEN_RECURSIVE sampling must find the same burst as the uniform
        // sampler.
        val snapshot = scan(ScanVideoUseCase(BaselineScanner(context)), AnalysisDepth.FAST, SamplingMode.GOLDEN_RECURSIVE, progress)!!
        assertTrue(snapshot.candidates.any { it.startMs <= 4_500L && it.endMs >= 6_500L })
    }

    @Test
    fun unreadableSourceGivesNoSnapshot() {
        // Every use of this uri throws, and scan is expected to return null instead of passing the
        // exception on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(context, uri), IllegalArgumentException("bad"))
        assertNull(scan(ScanVideoUseCase(BaselineScanner(context)), AnalysisDepth.FAST, SamplingMode.GOLDEN_RECURSIVE, mutableListOf()))
    }
}
