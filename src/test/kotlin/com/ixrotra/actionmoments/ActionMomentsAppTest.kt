/*
 * Checks under Robolectric that the app deletes its analysis video cache at start and two minutes
 * after the last activity stops, and keeps the cache when an activity returns first. Each test
 * writes a small file into the cache folder and moves the main looper's clock forward instead of
 * waiting.
 */
package com.ixrotra.actionmoments

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionMomentsAppTest {
    private val app = ApplicationProvider.getApplicationContext<ActionMomentsApp>()

    private fun cachedVideo(): File {
        val dir = File(app.cacheDir, "analysis-video-cache").apply { mkdirs() }
        return File(dir, "analysis_clip.mp4").apply { writeText("video") }
    }

    /**
     * Moves the main looper's clock forward and runs any delayed work that falls due within that
     * span.
     */
    private fun idleFor(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun appStartClearsLeftoverAnalysisCache() {
        val video = cachedVideo()
        app.onCreate()
        assertFalse(video.exists())
    }

    @Test
    fun cacheIsClearedTwoMinutesAfterTheLastActivityStops() {
        // A rotation on the way (the activity stopped and started again) leaves the count right.
        val controller = Robolectric.buildActivity(Activity::class.java).setup().recreate()
        val video = cachedVideo()
        controller.pause().stop()
        // After one minute the delayed clear has not yet run; the second minute reaches the
        // two-minute mark.
        idleFor(1)
        assertTrue(video.exists())
        idleFor(1)
        assertFalse(video.exists())
    }

    @Test
    fun activityComingBackFirstKeepsTheCache() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val video = cachedVideo()
        controller.pause().stop()
        idleFor(1)
        // The file is still there three minutes after the return, well past two minutes, so coming
        // back stops the pending clear.
        controller.restart().resume()
        idleFor(3)
        assertTrue(video.exists())
    }
}
