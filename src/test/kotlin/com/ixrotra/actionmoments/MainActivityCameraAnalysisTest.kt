/*
 * Robolectric tests that drive MainActivity through AppHost against camera stub servers and a
 * faked Wi-Fi scan. The first test runs twice, once per stub. Each time it serves a video and its
 * proxy from a fresh folder and picks the video in the camera dialog. It then cuts the proxy
 * download partway, checks that the second Analyze resumes with a Range request, and checks the
 * cached bytes. The dialog helpers find the Compose roots inside the latest dialog window and read
 * or click their semantics nodes. The camera and host fields are set while a test runs, so
 * tearDown releases whatever is still open.
 */
package com.ixrotra.actionmoments

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.camera.WifiTestRig
import com.ixrotra.actionmoments.stubs.CameraStubServer
import com.ixrotra.actionmoments.stubs.GoProCameraStub
import com.ixrotra.actionmoments.stubs.Insta360CameraStub
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 14-16 through MainActivity: each camera stand-in's videos are listed in the camera dialog,
 * one is analysed (its proxy downloaded into the analysis cache and scanned, the original
 * prefetched); a nearby camera's password prompt leaves for the system Wi-Fi panel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.SCREEN, shadows = [HostMediaMetadataRetrieverShadow::class, HostMediaExtractorShadow::class])
class MainActivityCameraAnalysisTest {
    /**
     * Each pass of the camera loop gets its own folder, and all of them are deleted after the
     * test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set as soon as a stub starts so that tearDown closes it even when an assertion fails midway.
     */
    private var camera: CameraStubServer? = null
    private var host: AppHost? = null

    @After
    fun tearDown() {
        // The activity is torn down before its camera server goes, and the main looper is then
        // idled to run the work these calls post.
        host?.controller?.pause()?.stop()?.destroy()
        camera?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The nodes of the latest dialog (its own window), merged as a user sees them. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun dialogNodes(): List<SemanticsNode> {
        // Depth-first walk that collects every ViewRootForTest under the dialog's decor view,
        // recursing only into ViewGroups.
        fun roots(view: View): List<ViewRootForTest> = buildList {
            if (view is ViewRootForTest) add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { addAll(roots(view.getChildAt(it))) }
        }
        fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }
        val dialogRoots = roots(checkNotNull(ShadowDialog.getLatestDialog().window).decorView)
        // Without a fresh measure and layout, the semantics tree could still show the dialog
        // before its latest change.
        dialogRoots.forEach { it.measureAndLayoutForTest() }
        return dialogRoots.flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }
    }

    /**
     * A node with several Text values contributes each of them, so one node can add more than one
     * string.
     */
    private fun dialogTexts(): List<String> =
        dialogNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Clicks the node of the latest dialog that [matches]. */
    private fun AppHost.clickInDialog(matches: (SemanticsNode) -> Boolean) {
        // first throws when no clickable node matches, and the Wi-Fi test relies on that inside
        // runCatching to retry until the node appears.
        val node = dialogNodes().first { SemanticsActions.OnClick in it.config && matches(it) }
        checkNotNull(node.config[SemanticsActions.OnClick].action)()
        // Gives the click's effects 100 ms of the host's clock before the caller reads the screen.
        runFor(Duration.ofMillis(100))
    }

    private fun grantPermissions() = shadowOf(app as Application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    )

    private fun launch() = AppHost.start(Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)).also { host = it }

    private fun SemanticsNode.hasText(matches: (String) -> Boolean) =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { matches(it.text) }

    /** An original that differs from its proxy (TestVideos.motionInMiddle) in its bytes. */
    private val original by lazy {
        // The burst makes this file's bytes differ from the proxy's, so the byte checks at the end
        // show which file landed under which cache name.
        TestVideos.write("original.mp4", TestVideos.MOTION_IN_MIDDLE_DURATION_MS, listOf(TestVideos.Burst(3_000L, 5_000L, 36)))
    }

    @Test
    fun eachCameraListsItsVideosAndAnalysesTheProxyOfOneWhileTheOriginalIsPrefetched() {
        grantPermissions()
        val cache = File(app.cacheDir, "analysis-video-cache")
        // Each entry holds the stub's constructor taking the camera folder, the original's name
        // and the proxy's name, in that camera's own naming.
        val cameras = listOf<Triple<(File) -> CameraStubServer, String, String>>(
            Triple(::GoProCameraStub, "GX010001.MP4", "GL010001.LRV"),
            Triple(::Insta360CameraStub, "VID_20260101_120000_00_001.mp4", "LRV_20260101_120000_00_001.mp4")
        )
        for ((start, originalName, proxyName) in cameras) {
            // The camera's folder: a video and its low-res proxy, as the camera keeps them.
            val folder = tmp.newFolder()
            original.copyTo(File(folder, originalName))
            val proxy = TestVideos.motionInMiddle.copyTo(File(folder, proxyName))
            val camera = start(folder).also { it.connectApp(app); this.camera = it }
            with(launch()) {
                click("Camera connected")
                // The listing has loaded once the dialog shows a 00:08 duration.
                runUntil { ShadowDialog.getLatestDialog()?.isShowing == true && dialogTexts().any { "00:08" in it } }
                assertTrue(dialogTexts().any { originalName in it })
                assertFalse(dialogTexts().any { proxyName in it })
                // Selects the first radio button, which is the only listed video.
                clickInDialog { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }
                // The camera's Wi-Fi drops halfway through the proxy's download: the run stops and
                // keeps what it got; Analyze again resumes from there.
                camera.cutNextDownloadAfter(proxy.length() / 2, proxyName)
                clickInDialog { node -> node.hasText { it == "Analyze" } }
                // After the failure, the .partial file must hold a non-empty prefix shorter than
                // the proxy.
                runUntil { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith("Remote analysis failed") == true }
                val kept = File(cache, "analysis_$proxyName.partial").length()
                assertTrue(kept in 1 until proxy.length())
                // Cleared so that only the retry's requests are checked below.
                camera.requests.clear()
                click("Analyze")
                runUntil { hasText("Completed") }
                assertTrue(hasText("1 of 1 selected"))
                assertTrue(hasText("00:00 - 00:07"))
                // Exactly one ranged request for the proxy, starting at the kept length. For
                // example, 1000 kept bytes give "bytes=1000-".
                assertEquals(listOf("bytes=$kept-"), camera.requests.filter { it.path.endsWith(proxyName) }.mapNotNull { it.headers["range"] })
                // The finished file drops the .partial suffix and matches the proxy byte for byte.
                assertArrayEquals(proxy.readBytes(), File(cache, "analysis_$proxyName").readBytes())
                // The run went through the camera path's streaming scan.
                assertTrue(File(activity.getExternalFilesDir(null), "app.log").readText().contains(Regex("COMPLETED requestId=\\d+ depth=FAST clips=1 ")))
                // The original is fetched after the analysis, so the test waits for its file to
                // appear.
                runUntil { File(cache, "analysis_$originalName").exists() }
                assertArrayEquals(original.readBytes(), File(cache, "analysis_$originalName").readBytes())
                controller.pause().stop().destroy()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Cleared so that tearDown does not destroy this activity a second time.
            host = null
            camera.close()
        }
    }

    @Test
    fun thePasswordPromptCanLeaveForTheSystemWifiPanel() {
        grantPermissions()
        // A WPA2 network whose name the dialog lists as a nearby camera.
        WifiTestRig().scanResults("GP24500001" to "[WPA2-PSK-CCMP][ESS]")
        with(launch()) {
            click("Connect camera")
            // Retries until the network's entry in the dialog becomes clickable.
            runUntil { ShadowDialog.getLatestDialog()?.isShowing == true && runCatching { clickInDialog { node -> node.hasText { "GP24500001" in it } } }.isSuccess }
            runUntil { runCatching { clickInDialog { node -> node.hasText { it == "Open Wi-Fi settings" } } }.isSuccess }
            // The password prompt's button must start the system Wi-Fi panel and close the dialog.
            assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).nextStartedActivity.action)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }
}
