package com.ixrotra.actionmoments

import java.io.File
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

/**
 * Short H.264 MP4 files for the tests, written with jcodec (pure Java) once per JVM: a still,
 * shaded frame with a bright block that moves fast in some stretches of the video.
 */
internal object TestVideos {
    private const val FPS = 10
    private const val WIDTH = 160
    private const val HEIGHT = 120

    /** A moving block: [size] pixels high (1.33 times as wide), jumping each frame between [startMs] and [endMs]. */
    class Burst(val startMs: Long, val endMs: Long, val size: Int)

    const val MOTION_IN_MIDDLE_DURATION_MS = 8_000L

    /** 8 s with fast motion in its middle (3 s to 5 s). */
    val motionInMiddle: File by lazy {
        write("motion_in_middle.mp4", MOTION_IN_MIDDLE_DURATION_MS, listOf(Burst(3_000L, 5_000L, 30)))
    }

    fun write(name: String, durationMs: Long, bursts: List<Burst>): File {
        // A file of this JVM's own, so that test runs side by side never read a half-written one.
        val file = File.createTempFile("actionmoments-test-", "-$name").apply { deleteOnExit() }
        val encoder = SequenceEncoder.createSequenceEncoder(file, FPS)
        for (index in 0 until (durationMs * FPS / 1000L).toInt()) {
            encoder.encodeNativeFrame(frame(index * 1000L / FPS, index, bursts))
        }
        encoder.finish()
        return file
    }

    private fun frame(timeMs: Long, index: Int, bursts: List<Burst>): Picture {
        // The encoder takes RGB pictures; jcodec keeps samples as signed bytes offset by -128.
        val picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB)
        val rgb = picture.getPlaneData(0)
        fun paint(x: Int, y: Int, value: Int) = (0 until 3).forEach { rgb[(y * WIDTH + x) * 3 + it] = (value - 128).toByte() }
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) paint(x, y, 60 + x / 4 + y / 4)
        bursts.filter { timeMs in it.startMs until it.endMs }.forEach { burst ->
            // The block jumps to another cell of a 3x3 grid on every frame.
            val cell = (index * 5) % 9
            val left = (cell % 3) * (WIDTH / 3) + 6
            val top = (cell / 3) * (HEIGHT / 3) + 4
            for (y in top until top + burst.size) for (x in left until left + burst.size * 4 / 3) paint(x, y, 250)
        }
        return picture
    }
}
