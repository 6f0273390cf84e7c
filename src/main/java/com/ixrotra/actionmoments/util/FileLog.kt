package com.ixrotra.actionmoments.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File-backed logger with a size cap.
 *
 * The log file is kept under [MAX_LOG_BYTES] and is truncated when the cap is
 * reached, so disk usage stays bounded.
 *
 * Writes always duplicate to Android logcat.
 *
 * Call [init] once to open the file, then use [d]/[w]/[e] anywhere you'd
 * otherwise call [Log].
 */
object FileLog {
    private const val TAG = "FileLog"

    private const val LOG_FILE_NAME = "app.log"

    /** Maximum on-disk size before we truncate the log. */
    private const val MAX_LOG_BYTES = 2L * 1024L * 1024L

    /** How often (in writes) we re-check the file size. */
    private const val SIZE_CHECK_INTERVAL = 200

    @Volatile private var logFile: File? = null
    @Volatile private var writer: PrintWriter? = null
    private var writesSinceSizeCheck = 0

    private val timestamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Initialize (or re-init) the log file. Safe to call multiple times —
     * subsequent calls truncate the previous session's content.
     */
    @Synchronized
    fun init(context: Context) {
        try {
            val baseDir = context.getExternalFilesDir(null)
                ?: context.filesDir
            val file = File(baseDir, LOG_FILE_NAME)
            file.parentFile?.mkdirs()
            // Fresh log per init; previous content is discarded.
            file.writeText("")
            writer?.close()
            // With autoFlush on, each entry is flushed when its closing println runs.
            writer = PrintWriter(FileWriter(file, true), /* autoFlush= */ true)
            logFile = file
            writesSinceSizeCheck = 0
            // Calling write from inside init does not deadlock because the object lock is
            // reentrant.
            d(TAG, "FileLog initialized at ${file.absolutePath} (cap=$MAX_LOG_BYTES bytes)")
        } catch (t: Throwable) {
            Log.w(TAG, "FileLog init failed", t)
        }
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
        write('D', tag, message, null)
    }

    fun w(tag: String, message: String, t: Throwable? = null) {
        if (t != null) Log.w(tag, message, t) else Log.w(tag, message)
        write('W', tag, message, t)
    }

    fun e(tag: String, message: String, t: Throwable? = null) {
        if (t != null) Log.e(tag, message, t) else Log.e(tag, message)
        write('E', tag, message, t)
    }

    @Synchronized
    private fun write(level: Char, tag: String, message: String, t: Throwable?) {
        // Before init, or after init fails, entries go to logcat only.
        val w = writer ?: return
        try {
            w.print(timestamp.format(Date()))
            w.print(' ')
            w.print(level)
            w.print('/')
            w.print(tag)
            w.print(": ")
            w.println(message)
            t?.printStackTrace(w)
        } catch (e: Throwable) {
            // Swallow: file log is best-effort.
        }

        // The size is checked only every 200th write, so the file can grow past the cap by up to
        // 199 entries (stack traces included) before it is truncated.
        if (++writesSinceSizeCheck >= SIZE_CHECK_INTERVAL) {
            writesSinceSizeCheck = 0
            rotateIfTooLarge()
        }
    }

    @Synchronized
    private fun rotateIfTooLarge() {
        val file = logFile ?: return
        // If the length can't be read, it counts as 0, so no truncation happens.
        val size = try { file.length() } catch (e: Throwable) { 0L }
        if (size < MAX_LOG_BYTES) return
        try {
            writer?.close()
            // Truncate in place and reopen the same file for appending.
            file.writeText("")
            writer = PrintWriter(FileWriter(file, true), /* autoFlush= */ true)
            writer?.println("${timestamp.format(Date())} I/FileLog: --- log rotated (size cap $MAX_LOG_BYTES bytes reached) ---")
        } catch (t: Throwable) {
            Log.w(TAG, "FileLog rotate failed", t)
        }
    }
}
