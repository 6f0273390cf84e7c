package com.ixrotra.actionmoments

import java.io.File
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

/**
 * Short H.264 MP4 files for the tests, written with jcodec (pure Java) once per JVM: a still,
 * shaded frame with a bright block that moves fast only in the middle of the video.
 */
internal object TestVideos {
    const val DURATION_MS = 8_000L
    const val MOTION_START_MS = 3_000L
    const val MOTION_END_MS = 5_000L
    private const val FPS = 10
    private const val WIDTH = 160
    private const val HEIGHT = 120

    /** The video with motion in its middle. */
    val motionInMiddle: File by lazy { write("motion_in_middle.mp4") }

    private fun write(name: String): File {
        val file = File(System.getProperty("java.io.tmpdir"), "actionmoments-test-$name")
        val encoder = SequenceEncoder.createSequenceEncoder(file, FPS)
        val frames = (DURATION_MS * FPS / 1000L).toInt()
        for (index in 0 until frames) {
            val timeMs = index * 1000L / FPS
            encoder.encodeNativeFrame(frame(timeMs, index))
        }
        encoder.finish()
        return file
    }

    private fun frame(timeMs: Long, index: Int): Picture {
        val picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J)
        val luma = picture.getPlaneData(0)
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
            // jcodec keeps samples as signed bytes offset by -128.
            luma[y * WIDTH + x] = (60 + x / 4 + y / 4 - 128).toByte()
        }
        if (timeMs in MOTION_START_MS until MOTION_END_MS) {
            // The block jumps to another corner of a 3x3 grid on every frame.
            val cell = (index * 5) % 9
            val left = (cell % 3) * (WIDTH / 3) + 6
            val top = (cell / 3) * (HEIGHT / 3) + 4
            for (y in top until top + 30) for (x in left until left + 40) {
                luma[y * WIDTH + x] = (250 - 128).toByte()
            }
        }
        picture.getPlaneData(1).fill(0)
        picture.getPlaneData(2).fill(0)
        return picture
    }
}
