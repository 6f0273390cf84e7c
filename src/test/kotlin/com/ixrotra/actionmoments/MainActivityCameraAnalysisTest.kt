package com.ixrotra.actionmoments

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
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
import com.ixrotra.actionmoments.stubs.GoProCameraStub
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/**
 * Job 15 through MainActivity: a video of the GoPro stand-in is chosen in the camera dialog and
 * analysed, which downloads it into the analysis cache and scans the cached file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.SCREEN)
class MainActivityCameraAnalysisTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private var camera: GoProCameraStub? = null
    private var host: AppHost? = null

    @After
    fun tearDown() {
        host?.controller?.pause()?.stop()?.destroy()
        camera?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the node of the camera dialog (its own window) that [matches]. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun AppHost.clickInDialog(matches: (SemanticsNode) -> Boolean) {
        fun roots(view: View): List<ViewRootForTest> = buildList {
            if (view is ViewRootForTest) add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { addAll(roots(view.getChildAt(it))) }
        }
        fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }
        val dialogRoots = roots(checkNotNull(ShadowDialog.getLatestDialog().window).decorView)
        dialogRoots.forEach { it.measureAndLayoutForTest() }
        val node = dialogRoots.flatMap { it.semanticsOwner.rootSemanticsNode.flatten() }
            .first { SemanticsActions.OnClick in it.config && matches(it) }
        checkNotNull(node.config[SemanticsActions.OnClick].action)()
        runFor(Duration.ofMillis(100))
    }

    @Test
    fun aCameraVideoIsDownloadedIntoTheAnalysisCacheAndAnalysed() {
        shadowOf(app as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        val video = TestVideos.motionInMiddle.copyTo(File(tmp.newFolder(), "CLIP0001.MP4"))
        camera = GoProCameraStub(video.parentFile!!).also { it.connectApp(app) }
        // The frames are registered for the path the download will write; the file itself is gone
        // again before the app starts.
        val cached = File(app.cacheDir, "analysis-video-cache/analysis_CLIP0001.MP4")
        video.copyTo(cached, overwrite = true)
        AppHost.registerVideo(app, cached)
        cached.delete()
        with(AppHost.start(Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)).also { host = it }) {
            click("Camera connected")
            runUntil { ShadowDialog.getLatestDialog()?.isShowing == true && runCatching { clickInDialog { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton } }.isSuccess }
            clickInDialog { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Analyze" } }
            runUntil { hasText("Completed") }
            assertTrue(hasText("1 of 1 selected"))
            assertTrue(hasText("00:00 - 00:07"))
            assertArrayEquals(video.readBytes(), cached.readBytes())
            assertTrue(camera!!.requests.any { it.path == "/videos/DCIM/100GOPRO/CLIP0001.MP4" })
            // The run went through the camera path's streaming scan.
            assertTrue(File(activity.getExternalFilesDir(null), "app.log").readText().contains(Regex("COMPLETED requestId=\\d+ depth=FAST clips=1 ")))
        }
    }
}
