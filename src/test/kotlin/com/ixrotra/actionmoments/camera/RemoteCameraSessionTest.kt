/*
 * Runs RemoteCameraSession and RemoteCameraBrandRouter against HTTP camera stubs, each serving a
 * temporary folder of random-byte video files. standIn fills the folder, starts the stub,
 * registers it for tearDown and connects the app to it, and session wires the real camera objects
 * with no BLE adapters. Coroutines run on Dispatchers.Main, which under Robolectric is the paused
 * main looper, so every asynchronous step is driven by idleUntil or onMain. The tests cover
 * listing with metadata and thumbnails, the dialog, a resumed download, progress callbacks, an
 * empty camera and the heartbeat's keep-alive rule.
 */
package com.ixrotra.actionmoments.camera

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.stubs.CameraStubServer
import com.ixrotra.actionmoments.stubs.GoProCameraStub
import com.ixrotra.actionmoments.stubs.Insta360CameraStub
import com.ixrotra.actionmoments.ui.AnalysisDepth
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The camera dialog and the camera-video download against the GoPro and Insta360 stand-ins
 * (stubs/), each serving a folder of videos on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteCameraSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; tearDown cancels the
     * whole scope at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val standIns = mutableListOf<CameraStubServer>()
    /**
     * A getter, so each read resolves against the context's current cacheDir; the range test
     * plants a partial file here and the progress test clears it.
     */
    private val cacheDir get() = File(context.cacheDir, "analysis-video-cache")

    // Newest first, as the dialog lists them; capture times are whole minutes.
    private val videos = listOf("CLIP0002.MP4" to 160 * 1024, "CLIP0001.MP4" to 96 * 1024)
    /**
     * Epoch milliseconds: the two values differ by 3,600,000 ms, one hour, and each divides evenly
     * by 60,000. Files without an entry get 1_700_007_240_000 in folder.
     */
    private val capturedAt = mapOf("CLIP0002.MP4" to 1_700_003_640_000L, "CLIP0001.MP4" to 1_700_000_040_000L)

    @After
    fun tearDown() {
        // Cancelling first stops the session's coroutines before the servers they talk to close;
        // the final idle then runs whatever the cancellation queued on the main looper.
        scope.cancel()
        standIns.forEach { it.close() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Overwritten by each folder call, so it names the newest stub's folder; the range test reads
     * the camera's original bytes from it.
     */
    private lateinit var lastFolder: File

    private fun folder(files: List<Pair<String, Int>>): File = tmp.newFolder().also { dir ->
        lastFolder = dir
        files.forEach { (name, size) ->
            File(dir, name).apply {
                // Seeding Random with the name's hash makes each file's bytes the same on every
                // run, and the byte count matches the pair's size so fileSizeBytes can be
                // compared.
                writeBytes(Random(name.hashCode()).nextBytes(size))
                // The modification time is what the listing test expects back as the capture date
                // in capturedAtLabel.
                setLastModified(capturedAt[name] ?: 1_700_007_240_000L)
            }
        }
    }

    /**
     * Defaults to the two videos; aCameraWithoutVideosSaysSo passes an empty list.
     */
    private fun <T : CameraStubServer> standIn(start: (File) -> T, files: List<Pair<String, Int>> = videos): T =
        start(folder(files)).also {
            standIns += it
            it.connectApp(context)
        }

    private fun router(store: CameraConnectionKnowledgeStore) = RemoteCameraBrandRouter(
        context,
        store,
        listOf(
            GoProRemoteCameraMediaAdapter(GoProCameraRemoteService(context)),
            Insta360RemoteCameraMediaAdapter(Insta360CameraRemoteService(context))
        )
    )

    /**
     * Each call builds a fresh knowledge store and router but shares the context and scope;
     * throttled toasts keep only the text half of their pair.
     */
    private fun session(toasts: MutableList<String> = mutableListOf()): RemoteCameraSession {
        val store = CameraConnectionKnowledgeStore(context)
        val router = router(store)
        return RemoteCameraSession(
            context = context,
            scope = scope,
            wifiAutoConnector = CameraWifiAutoConnector(context),
            credentialStore = CameraWifiCredentialStore(context),
            cameraKnowledgeStore = store,
            brandRouter = router,
            coordinator = RemoteCameraCoordinator(context, store, router, emptyMap()),
            bleWifiAdaptersByMode = emptyMap(),
            showToast = { toasts += it },
            showToastThrottled = { toasts += it.second }
        )
    }

    /** Runs the main looper (where the session and the download callbacks run) until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // A 30 s budget; check throws IllegalStateException("timed out") once it passes, so a
        // stuck test fails instead of hanging.
        val deadline = System.currentTimeMillis() + 30_000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives work on other threads, such as the stub servers, time to post
            // back before the next looper pass.
            Thread.sleep(5)
        }
    }

    /**
     * getCompleted rethrows the block's exception if the block failed, so a failing suspend call
     * fails the test here.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        val result = scope.async { block() }
        idleUntil { result.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return result.getCompleted()
    }

    private fun RemoteCameraSession.openAndList(): RemoteCameraDialogState {
        open()
        // Waits only for loading to clear; thumbnails can arrive later, which is why the listing
        // test waits for thumbnailBitmap separately.
        idleUntil { !dialogState.loading }
        return dialogState
    }

    @Test
    fun eachCameraListsItsVideosWithDatesAndSizesInTheDialog() {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd EEEE HH:mm", Locale.getDefault())
        // Both stub constructors fit the (File) -> T shape standIn takes, so one loop body tests
        // each camera type.
        for (start in listOf(::GoProCameraStub, ::Insta360CameraStub)) {
            val stub = standIn(start)
            // The first video's duration and thumbnail, as MediaMetadataRetriever reads them from the camera.
            val source = DataSource.toDataSource(stub.videoUrls().getValue(videos[0].first))
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
            ShadowMediaMetadataRetriever.addScaledFrame(source, 0L, 240, 136, Bitmap.createBitmap(240, 136, Bitmap.Config.ARGB_8888))
            val session = session()
            session.openAndList()
            idleUntil { session.dialogState.videos[0].thumbnailBitmap != null }
            val state = session.dialogState
            // The 5000 ms registered above appears here as durationMs and in the dialog as 00:05.
            assertEquals(5000L, state.videos[0].durationMs)
            assertEquals(RemoteCameraConnectionState.CONNECTED, state.connectionState)
            assertEquals(videos.map { it.first }, state.videos.map { it.displayName })
            assertEquals(videos.map { it.second.toLong() }, state.videos.map { it.fileSizeBytes })
            assertEquals(videos.map { dateFormat.format(Date(capturedAt.getValue(it.first))) }, state.videos.map { it.capturedAtLabel })
            assertTrue(state.videos.all { it.downloadUrl.startsWith(stub.baseUrl) })

            val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
            val activity = controller.get()
            activity.setContent {
                RemoteCameraDialog(session.dialogState, session::dismiss, session::selectVideo, {}, {}, session::previewVideo, {}, {})
            }
            for (video in state.videos) {
                compose.onNodeWithText(video.displayName).assertExists()
                compose.onNodeWithText(video.capturedAtLabel!!).assertExists()
                // Sizes are matched as a substring of the platform's short-size format, since the
                // row may show other text around them.
                compose.onNodeWithText(Formatter.formatShortFileSize(activity, video.fileSizeBytes!!), substring = true).assertExists()
            }
            compose.onNodeWithText("00:05", substring = true).assertExists()
            // A tap on a video previews it in the dialog.
            compose.onNodeWithText(state.videos[1].displayName).performClick()
            assertEquals(state.videos[1].id, session.dialogState.playingVideoId)
            // The activity is torn down before the stub closes, so the next loop iteration builds
            // its own activity and composition.
            controller.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
            stub.close()
        }
    }

    @Test
    fun aRangeTheCameraRejectsStartsTheDownloadAgain() {
        val stub = standIn(::Insta360CameraStub)
        val session = session()
        val chosen = session.openAndList().videos.first()
        // A partial file longer than the camera's file (another file of the same name).
        cacheDir.mkdirs()
        // The partial file is 10 bytes longer than the camera's file: for the newest video, 160 ×
        // 1024 = 163840, plus 10 is 163850.
        File(cacheDir, "analysis_${chosen.displayName}.partial").writeBytes(ByteArray(chosen.fileSizeBytes!!.toInt() + 10))
        stub.requests.clear()
        // With fileSizeBytes null, the test expects the download to ask the camera for the rest of
        // the file by range.
        val item = chosen.copy(fileSizeBytes = null)
        val result = onMain { router(CameraConnectionKnowledgeStore(context)).prepareVideoForAnalysis(stub.ssid, null, item) {} }
        // Only one request carries a range, bytes=163850-, past the end of the file; two requests
        // in all mean one more without a range, and the result must match the camera's bytes
        // exactly.
        assertEquals(listOf("bytes=${chosen.fileSizeBytes!! + 10}-"), stub.requests.mapNotNull { it.headers["range"] })
        assertEquals(2, stub.requests.size)
        assertArrayEquals(File(lastFolder, chosen.displayName).readBytes(), File(result.uri.path!!).readBytes())
    }

    @Test
    fun downloadProgressReachesTheCallerOnTheMainThread() {
        for (start in listOf(::GoProCameraStub, ::Insta360CameraStub)) {
            val stub = standIn(start)
            val item = session().openAndList().videos.first()
            val onMainThread = mutableListOf<Boolean>()
            // Clearing the cache forces a full download, so progress is reported more than once.
            cacheDir.deleteRecursively()
            onMain { router(CameraConnectionKnowledgeStore(context)).prepareVideoForAnalysis(stub.ssid, null, item) { onMainThread += Looper.myLooper() == Looper.getMainLooper() } }
            // The list itself is the failure message, showing which callbacks ran off the main
            // thread.
            assertTrue(onMainThread.toString(), onMainThread.size > 1 && onMainThread.all { it })
            stub.close()
        }
    }

    @Test
    fun aCameraWithoutVideosSaysSo() {
        for (start in listOf(::GoProCameraStub, ::Insta360CameraStub)) {
            val stub = standIn(start, files = emptyList())
            val session = session()
            val state = session.openAndList()
            val name = if (stub is GoProCameraStub) "GoPro" else "Insta360"
            assertEquals(context.getString(R.string.camera_service_no_videos, name), state.message)
            assertTrue(state.videos.isEmpty())
            stub.close()
        }
    }

    @Test
    fun theHeartbeatReachesTheCameraOnlyWhileTheDialogOrAnAnalysedVideoKeepsIt() {
        for (start in listOf(::GoProCameraStub, ::Insta360CameraStub)) {
            val stub = standIn(start)
            val session = session()
            val chosen = session.openAndList().videos.first()
            assertTrue(session.shouldKeepAlive)
            stub.requests.clear()
            onMain { session.runHeartbeatOnce() }
            // Each camera type has its own heartbeat request: a media-list GET for
            // GoProCameraStub, a POST to /osc/state for the other.
            val expected = if (stub is GoProCameraStub) "GET /gopro/media/list" else "POST /osc/state"
            assertEquals(listOf(expected), stub.requests.map { "${it.method} ${it.path}" })

            // Closed with nothing analysed: the camera may sleep.
            session.dismiss()
            assertFalse(session.shouldKeepAlive)
            onMain { session.runHeartbeatOnce() }
            // Still one request: after dismiss with nothing analysed, the heartbeat sends nothing.
            assertEquals(1, stub.requests.size)

            // A camera video being analysed keeps it awake again, until a local video replaces it.
            session.openAndList()
            session.selectVideo(chosen.id)
            session.analyzeCurrentVideo(AnalysisDepth.STANDARD)
            assertTrue(session.shouldKeepAlive)
            // Replacing the camera video clears its metadata and lets the camera sleep again.
            session.clearSelectedRemoteVideo()
            assertNull(session.selectedVideoMetadata)
            assertFalse(session.shouldKeepAlive)
            stub.close()
        }
    }
}
