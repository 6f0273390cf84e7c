package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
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
import com.ixrotra.actionmoments.stubs.CameraStubServer
import com.ixrotra.actionmoments.stubs.GoProCameraStub
import com.ixrotra.actionmoments.stubs.Insta360CameraStub
import com.ixrotra.actionmoments.stubs.MediaStoreStubProvider
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: runs the app in its host, Robolectric, as a phone would run it.
 *
 *     mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *         -Dexec.mainClass=com.ixrotra.actionmoments.AppLauncherKt \
 *         -Dstart.video=clip.mp4 -Dstart.auto_start=true -Dstart.seconds=30 -Dstart.png=target/screen.png
 *
 * Options (all optional), as -Dstart.<name>=<value> or as name=value arguments: video (an MP4 file;
 * with it, or with depth/template/auto_start, MainActivity gets an ACTION_ANALYZE intent built from
 * them, otherwise a launcher intent), depth (FAST, STANDARD), template (NEUTRAL, MOTION_BURST,
 * SCENE_DISCOVERY, PERSON_FOCUS, HIGHLIGHT), auto_start (true/false; true when a video is given),
 * camera (gopro or insta360: a camera stand-in from stubs/ serving the videos of the folder
 * camera_videos, with the camera address setting pointed at it), seconds (how long the main looper
 * runs, default 10) and png (where the screen is saved, default target/screen.png).
 */
fun main(args: Array<String>) {
    args.mapNotNull { arg -> arg.split('=', limit = 2).takeIf { it.size == 2 } }
        .forEach { (name, value) -> System.setProperty(OPTION_PREFIX + name, value) }
    val result = JUnitCore.runClasses(AppLauncherSession::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val OPTION_PREFIX = "start."

/** The Robolectric-run part of the start; its name keeps surefire from taking it for a test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.SCREEN, shadows = [HostMediaMetadataRetrieverShadow::class, HostMediaExtractorShadow::class])
class AppLauncherSession {
    private fun option(name: String): String? = System.getProperty(OPTION_PREFIX + name)?.takeIf { it.isNotBlank() }

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val camera: CameraStubServer? = when (option("camera")?.lowercase()) {
            "gopro" -> GoProCameraStub(File(option("camera_videos") ?: "."))
            "insta360" -> Insta360CameraStub(File(option("camera_videos") ?: "."))
            else -> null
        }
        camera?.connectApp(app)
        // A phone's media store, where exported clips go.
        Robolectric.setupContentProvider(MediaStoreStubProvider::class.java, MediaStore.AUTHORITY)
        val video = option("video")?.let { File(it).absoluteFile }
        val analyze = video != null || listOf("depth", "template", "auto_start").any { option(it) != null }
        val intent = if (analyze) {
            AppHost.analyzeIntent(
                app,
                video = video,
                depth = option("depth"),
                template = option("template"),
                autoStart = option("auto_start")?.toBooleanStrictOrNull() ?: (video != null)
            )
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        }
        val host = AppHost.start(intent)
        host.runFor(Duration.ofSeconds(option("seconds")?.toLongOrNull() ?: 10L))
        println("---- screen texts ----")
        host.texts().forEach(::println)
        val png = File(option("png") ?: "target/screen.png").absoluteFile
        host.savePng(png)
        println("---- screen saved to $png ----")
        camera?.close()
        host.controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The host's part, shared by the start and the tests: MainActivity started by Robolectric, the
 * main looper run in step with the wall clock (the analysis runs on background threads), and the
 * screen read from Compose's semantics tree.
 */
internal class AppHost private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /**
     * Runs the main looper for [duration] of wall-clock time, its clock kept in step, and for at
     * least [duration] of looper time however slowly the steps go.
     */
    fun runFor(duration: Duration) {
        val end = System.nanoTime() + duration.toNanos()
        var looperMs = 0L
        while (System.nanoTime() < end || looperMs < duration.toMillis()) step().also { looperMs += STEP_MS }
    }

    /** Runs the main looper until [condition] holds, failing after [timeout]. */
    fun runUntil(timeout: Duration = Duration.ofSeconds(60), condition: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out; screen:\n" + texts().joinToString("\n") }
            step()
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun step() {
        Thread.sleep(STEP_MS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        // Robolectric draws no frames, and Compose measures (and so composes lazy list items) when
        // it draws; a phone would have drawn by now.
        composeViews(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The screen as the next frame shows it: that frame runs and lays it out first, as a state
     * change may come after a step's frame.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun rootNodes(merged: Boolean): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        return composeViews(activity.window.decorView)
            .onEach { it.measureAndLayoutForTest() }
            .map { if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode }
    }

    private fun composeViews(view: View): List<ViewRootForTest> = buildList {
        if (view is ViewRootForTest) add(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { addAll(composeViews(view.getChildAt(it))) }
    }

    private fun SemanticsNode.flatten(): List<SemanticsNode> = listOf(this) + children.flatMap { it.flatten() }

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .filter { it.isNotBlank() }

    /** Every text and content description on screen, in layout order. */
    fun texts(): List<String> = rootNodes(merged = false).flatMap { it.flatten() }.flatMap { it.labels() }

    private fun mergedNodes(): List<SemanticsNode> = rootNodes(merged = true).flatMap { it.flatten() }

    private fun clickable(label: String, occurrence: Int = 0): SemanticsNode =
        mergedNodes().filter { node -> node.labels().any { it == label } && SemanticsActions.OnClick in node.config }
            .getOrNull(occurrence) ?: error("no clickable \"$label\" #$occurrence; screen:\n" + texts().joinToString("\n"))

    private fun SemanticsNode.tap() {
        check(SemanticsProperties.Disabled !in config) { "${labels()} is disabled" }
        checkNotNull(config[SemanticsActions.OnClick].action)()
        step()
    }

    /** Clicks the [occurrence]th control whose text or content description is [label]. */
    fun click(label: String, occurrence: Int = 0) = clickable(label, occurrence).tap()

    fun isEnabled(label: String): Boolean = SemanticsProperties.Disabled !in clickable(label).config

    /** Clicks the checkbox that follows the text [label] (the checkbox of its row or section). */
    fun toggleAfter(label: String) {
        val nodes = mergedNodes()
        val start = nodes.indexOfFirst { node -> node.labels().any { it == label } }
        check(start >= 0) { "no \"$label\"" }
        nodes.drop(start + 1).first { it.config.getOrNull(SemanticsProperties.Role) == Role.Checkbox }.tap()
    }

    /** The progress shown inside the control labelled [label], or null for none. */
    fun progressIn(label: String): Float? =
        clickable(label).flatten().firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }?.current

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    /** Draws the window into a PNG file. */
    fun savePng(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(android.graphics.Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** A phone screen, portrait. */
        const val SCREEN = "w411dp-h891dp-port"
        private const val STEP_MS = 20L

        fun start(intent: Intent): AppHost {
            // Frames come as the looper's clock moves, as on a phone: a running animation (the
            // camera search's) would otherwise ask for its next frame within the same idle, forever.
            ShadowChoreographer.setPaused(true)
            HostAacDecoder.register()
            return AppHost(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also {
                it.step()
            }
        }

        /** An ACTION_ANALYZE intent, as an external app would send it. */
        fun analyzeIntent(
            context: Context,
            video: File?,
            depth: String? = null,
            template: String? = null,
            autoStart: Boolean = true
        ): Intent = Intent(MainActivity.ACTION_ANALYZE).setClass(context, MainActivity::class.java).apply {
            video?.let {
                putExtra(MainActivity.EXTRA_VIDEO_URI, Uri.fromFile(it).toString())
                putExtra(MainActivity.EXTRA_VIDEO_NAME, it.name)
            }
            depth?.let { putExtra(MainActivity.EXTRA_ANALYSIS_DEPTH, it) }
            template?.let { putExtra(MainActivity.EXTRA_TEMPLATE, it) }
            putExtra(MainActivity.EXTRA_AUTO_START, autoStart)
        }
    }
}
