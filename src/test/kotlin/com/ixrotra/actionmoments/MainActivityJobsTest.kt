package com.ixrotra.actionmoments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.stubs.MediaStoreStubProvider
import java.io.File
import java.time.Duration
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Holds every frame read until the test opens the gate, so that a test can act while an analysis
 * runs (the analysis of a short video is over within a few frames of the main looper otherwise).
 */
@Implements(MediaMetadataRetriever::class)
class GatedFrameRetrieverShadow : HostMediaMetadataRetrieverShadow() {
    private fun awaitGate() {
        while (closed) Thread.sleep(5)
    }

    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = awaitGate().let { super.getFrameAtTime(timeUs, option) }

    @Implementation
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, width: Int, height: Int): Bitmap? =
        awaitGate().let { super.getScaledFrameAtTime(timeUs, option, width, height) }

    companion object {
        @Volatile
        var closed = false
    }
}

/**
 * One test per job of the screen (jobs 1, 4-13 and 17 of the guide), each through MainActivity as
 * the start runs it: the controls are clicked by their text and the screen, the preferences, the
 * toasts and the log are read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The depth handler's debounce reads System.currentTimeMillis: instrumented, it reads the main
// looper's clock, which only the test moves (a step of the host by 20 ms), not the machine's speed.
@Config(
    qualifiers = AppHost.SCREEN,
    instrumentedPackages = ["com.ixrotra.actionmoments.AnalysisDepthHandler"],
    shadows = [HostMediaMetadataRetrieverShadow::class, HostMediaExtractorShadow::class]
)
class MainActivityJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val video = TestVideos.motionInMiddle
    private var host: AppHost? = null

    /** 30 s with three bursts, strong to weak: the "People" template leaves one candidate and two near misses. */
    private val threeBursts by lazy {
        TestVideos.write(
            "three_bursts.mp4", 30_000L,
            listOf(TestVideos.Burst(5_000L, 6_000L, 30), TestVideos.Burst(15_000L, 16_000L, 12), TestVideos.Burst(24_000L, 24_500L, 4))
        )
    }

    @After
    fun closeApp() {
        GatedFrameRetrieverShadow.closed = false
        host?.controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)) =
        AppHost.start(intent).also { host = it }

    private fun AppHost.completed() = runUntil { hasText("Completed") }

    private fun AppHost.prefs() = activity.getPreferences(Context.MODE_PRIVATE)

    /** Picks [file] in the photo picker that the "Local video" button opens. */
    private fun AppHost.pick(file: File?) {
        click("Local video")
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        val result = file?.let { Intent().setData(Uri.fromFile(it)) }
        shadowOf(activity).receiveResult(request.intent, if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        runFor(Duration.ofMillis(60))
    }

    private fun lastToast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** A finger's tap on the video preview, off its centre (where the play button sits). */
    private fun AppHost.tapVideoPreview() {
        fun find(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val preview = checkNotNull(find(activity.window.decorView))
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(
                MotionEvent.obtain(time, time, action, at[0] + preview.width / 4f, at[1] + preview.height / 4f, 0)
            )
        }
    }

    @Test
    fun job1_screenOpensWithSavedDepthAndTemplate() {
        app.getSharedPreferences(MainActivity::class.java.simpleName, Context.MODE_PRIVATE).edit()
            .putString("analysis_depth", "STANDARD").putString("selected_template", "PERSON_FOCUS").commit()
        with(launch()) {
            listOf("Action Moments", "Local video", "Connect camera", "Analysis", "Candidate clips", "Export selected")
                .forEach { assertTrue(it, hasText(it)) }
            assertTrue(texts().any { it.startsWith("Version ") })
            pick(video)
            completed()
            // The restored template re-ranks the clips; the restored depth is the one analysed.
            assertTrue(hasText("Template bonus -10"))
            assertTrue(File(activity.getExternalFilesDir(null), "app.log").readText().contains("depth=STANDARD"))
        }
    }

    @Test
    fun job4_pickedVideoLoadsShowsItsDetailsAndIsAnalysed() = with(launch()) {
        // A cancelled picker frees the button again.
        pick(null)
        pick(video)
        completed()
        assertTrue(hasText("Local video·00:08"))
        assertTrue(hasText("1 of 1 selected"))
        assertTrue(hasText("00:00 - 00:07"))
    }

    @Test
    fun theSoundOfOneStretchGivesAClipThereAndASilentTrackGivesNone() {
        // Still pictures: only the sound (AAC, from src/test/resources) can give a clip.
        fun clipsOf(name: String): List<String> = with(launch()) {
            pick(File(checkNotNull(javaClass.getResource("/$name")).toURI()))
            completed()
            texts().also { closeApp(); host = null }
        }
        val soundReasons = listOf("Sustained sound", "Sudden sound change", "Sound burst")
        val noise = clipsOf("sound_in_middle.mp4")
        assertTrue(noise.toString(), "00:01 - 00:06" in noise && noise.any { it in soundReasons })
        val silent = clipsOf("silent_track.mp4")
        assertTrue(silent.toString(), "No candidate clips yet." in silent)
    }

    @Test
    @Config(shadows = [GatedFrameRetrieverShadow::class])
    fun job5_analysisStopsAndRunsAgainAndASecondRunReusesTheResult() = with(launch()) {
        GatedFrameRetrieverShadow.closed = true
        pick(video)
        runUntil { hasText("Stop") }
        click("Stop")
        assertTrue(hasText("Stopped"))
        assertTrue(isEnabled("Analyze"))
        GatedFrameRetrieverShadow.closed = false
        runFor(Duration.ofMillis(400))
        click("Analyze")
        completed()
        assertTrue(hasText("00:00 - 00:07"))
        pick(video)
        assertEquals("Reusing the last analysis result.", lastToast())
        assertTrue(hasText("Completed"))
    }

    @Test
    fun job6_depthIsSavedAndReanalysedAndQuickRepeatsAreIgnored() = with(launch()) {
        val looper = shadowOf(Looper.getMainLooper())
        // Before a video is picked a choice is only saved; one step (20 ms of the handler's clock)
        // later, within the 350 ms debounce, a second choice is dropped.
        looper.idleFor(Duration.ofMillis(ANALYSIS_UI_DEBOUNCE_MS))
        click("Standard")
        click("Fast")
        assertEquals("STANDARD", prefs().getString("analysis_depth", null))
        pick(video)
        completed()
        looper.idleFor(Duration.ofMillis(ANALYSIS_UI_DEBOUNCE_MS))
        click("Fast")
        assertEquals("FAST", prefs().getString("analysis_depth", null))
        completed()
        looper.idleFor(Duration.ofMillis(ANALYSIS_UI_DEBOUNCE_MS))
        click("Standard")
        assertEquals("Reusing the last analysis result.", lastToast())
    }

    @Test
    fun job7_templateIsSavedAndReranksWithoutANewScan() = with(launch()) {
        pick(video)
        completed()
        ShadowToast.reset()
        click("People")
        assertEquals("PERSON_FOCUS", prefs().getString("selected_template", null))
        assertTrue(hasText("Template bonus -10"))
        assertTrue(hasText("Completed"))
        assertNull(lastToast())
    }

    @Test
    @Config(shadows = [GatedFrameRetrieverShadow::class])
    fun job8_fullVideoPlaysPausesLoopsMutesAndIsLockedWhileAnalysing() = with(launch()) {
        GatedFrameRetrieverShadow.closed = true
        pick(video)
        runUntil { hasText("Stop") }
        assertFalse(isEnabled("Play full video"))
        GatedFrameRetrieverShadow.closed = false
        completed()
        click("Play full video")
        runUntil { hasText("Pause full video") }
        // The activity's lifecycle pauses the player and resumes it.
        controller.pause().stop()
        runUntil { hasText("Play full video") }
        controller.restart().resume()
        runUntil { hasText("Pause full video") }
        click("Pause full video")
        runUntil { hasText("Play full video") }
        // A tap on the video itself plays it as well.
        tapVideoPreview()
        runUntil(Duration.ofSeconds(5)) { hasText("Pause full video") }
        click("Loop on")
        assertTrue(hasText("Loop off"))
        click("Sound on")
        assertTrue(hasText("Muted"))
    }

    @Test
    fun job9_oneClipPlaysInClipModeAndLoopsOrStopsAtItsEnd() = with(launch()) {
        pick(video)
        completed()
        assertNull(progressIn("00:00 - 00:07"))
        // The first tap after the analysis: the clip plays to its end and, Loop on, starts again.
        click("00:00 - 00:07")
        runUntil { (progressIn("00:00 - 00:07") ?: 0f) > 0.9f }
        runUntil { (progressIn("00:00 - 00:07") ?: 1f) < 0.5f }
        click("Loop on")
        runUntil { (progressIn("00:00 - 00:07") ?: 0f) > 0.9f }
        runFor(Duration.ofMillis(1500))
        assertEquals(1f, progressIn("00:00 - 00:07")!!, 0.02f)
    }

    @Test
    fun job10_clipsAreSelectedOneByOneAllAtOnceAndByReason() {
        with(launch(AppHost.analyzeIntent(app, threeBursts))) {
            completed()
            assertTrue(hasText("3 of 3 selected"))
            toggleAfter("00:13 - 00:18")
            assertTrue(hasText("2 of 3 selected"))
            toggleAfter("Candidate clips")
            assertTrue(hasText("3 of 3 selected"))
            toggleAfter("Candidate clips")
            assertTrue(hasText("0 of 3 selected"))
            // The reason chip of a row (the first "Motion" is the template chip).
            click("Motion", occurrence = 1)
            assertTrue(hasText("3 of 3 selected"))
        }
    }

    @Test
    fun job11_nearMissesExpandAndOneIsPromoted() {
        with(launch(AppHost.analyzeIntent(app, threeBursts, template = "PERSON_FOCUS"))) {
            completed()
            assertTrue(hasText("1 of 1 selected"))
            assertTrue(hasText("Near misses (2)"))
            assertFalse(hasText("00:13 - 00:18"))
            click("Show")
            assertTrue(hasText("00:13 - 00:18"))
            click("Add")
            assertEquals("Added 00:13 – 00:18 to the candidates.", lastToast())
            assertTrue(hasText("2 of 2 selected"))
            assertTrue(hasText("Near misses (1)"))
        }
    }

    @Test
    fun job12_selectedClipsAreExported() {
        val mediaStore = Robolectric.setupContentProvider(MediaStoreStubProvider::class.java, MediaStore.AUTHORITY)
        with(launch(AppHost.analyzeIntent(app, threeBursts))) {
            completed()
            click("Export selected")
            runUntil { lastToast()?.startsWith("Export finished") == true }
            assertEquals("Export finished: 3 of 3 clips saved.", lastToast())
            assertTrue(isEnabled("Export selected"))
        }
        // Each clip's file holds the source's video samples from the sync sample at or before the
        // clip's start (its name holds the range) up to its end.
        val track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(threeBursts)).videoTrack
        val samples = generateSequence { track.nextFrame() }
            .map { Triple(it.pts * 1_000_000L / it.timescale, it.isKeyFrame, NIOUtils.toArray(it.data)) }
            .toList()
        val files = mediaStore.folder.listFiles()!!
        assertEquals(3, files.size)
        for (file in files) {
            val (startUs, endUs) = Regex("_(\\d+)-(\\d+)\\.mp4$").find(file.name)!!.destructured.toList().map { it.toLong() * 1000L }
            val from = samples.indexOfLast { (timeUs, sync) -> sync && timeUs <= startUs }
            val expected = samples.drop(from).takeWhile { it.first < endUs }.flatMap { it.third.asList() }
            assertArrayEquals(file.name, expected.toByteArray(), file.readBytes())
        }
    }

    @Test
    fun job13_externalRequestSetsDepthAndTemplateAndAnalyses() = with(
        launch(AppHost.analyzeIntent(app, video, depth = "standard", template = "MOTION_BURST"))
    ) {
        completed()
        assertEquals("STANDARD", prefs().getString("analysis_depth", null))
        assertEquals("MOTION_BURST", prefs().getString("selected_template", null))
        assertTrue(hasText("1 of 1 selected"))
        // A request whose video cannot be read says so.
        val missing = File(video.parentFile, "missing.mp4")
        controller.newIntent(AppHost.analyzeIntent(app, missing).apply { removeExtra(MainActivity.EXTRA_VIDEO_NAME) })
        runUntil { lastToast()?.startsWith("Video not found") == true }
        assertEquals("Video not found: ${Uri.fromFile(missing)}", lastToast())
    }

    @Test
    fun job17_theRunIsLoggedToTheAppLog() = with(launch()) {
        pick(video)
        completed()
        val log = File(activity.getExternalFilesDir(null), "app.log").readText()
        assertTrue(log.contains("startAnalysis target=${Uri.fromFile(video)}"))
        assertTrue(log.contains("scan completed: 1 clips"))
    }

    @Test
    fun launchRequestRules() {
        val request = AppHost.analyzeIntent(app, video, depth = "DEEPEST", template = "HIGHLIGHT", autoStart = false)
        with(launch(request)) {
            // Without auto_start nothing is analysed; an unknown depth name leaves the depth alone.
            runFor(Duration.ofMillis(200))
            assertTrue(hasText("Ready"))
            assertEquals("HIGHLIGHT", prefs().getString("selected_template", null))
            assertNull(prefs().getString("analysis_depth", null))
            val autoStart = AppHost.analyzeIntent(app, video)
            controller.newIntent(autoStart)
            completed()
            // The same request again is handled once: no second run reuses the result.
            controller.newIntent(autoStart)
            runFor(Duration.ofMillis(200))
            assertNull(lastToast())
        }
    }

    @Test
    fun aVanishedLocalFileIsNotAnalysed() = with(launch()) {
        val gone = File(app.cacheDir, "analysis_gone.mp4")
        pick(gone)
        assertEquals("Cached video cleared.", lastToast())
        assertTrue(hasText("Stopped"))
    }
}
