package com.ixrotra.actionmoments.stubs

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The common part of the Wi-Fi camera stand-ins (GoProCameraStub, Insta360CameraStub): a small
 * HTTP/1.1 server on 127.0.0.1 (a free port) that serves the video files of one folder, honours
 * `Range: bytes=N-` with 206 / 416 like the cameras, and records every request it answers. It can
 * cut the next download of a file after some bytes (a connection reset, as when the camera's Wi-Fi drops),
 * so that a resumed download can be seen.
 */
abstract class CameraStubServer(protected val videoFolder: File) : Closeable {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    protected sealed interface Response {
        class Text(val contentType: String, val body: String, val status: Int = 200) : Response
        class FileBody(val file: File) : Response
    }

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /** The address to give the app instead of the camera's own one. */
    val baseUrl: String = "http://127.0.0.1:${server.localPort}"

    /** Every request answered, oldest first. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()

    /** The camera's hotspot name that the phone should appear to be on. */
    abstract val ssid: String

    /** The system property through which the app's camera service takes its address. */
    protected abstract val baseUrlProperty: String

    /** The file whose next download is cut, and after how many bytes. */
    @Volatile
    private var cutAfterBytes: Pair<String, Long>? = null

    init {
        open += this
        thread(isDaemon = true, name = "camera-stub-${server.localPort}") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { handle(socket) }
            }
        }
    }

    /** The videos the camera holds: the folder's files, sorted by name. */
    protected fun videoFiles(): List<File> =
        videoFolder.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()

    /** The URL the app downloads each video from, by file name. */
    fun videoUrls(): Map<String, String> = videoFiles().associate { it.name to fileUrl(it) }

    protected abstract fun fileUrl(file: File): String

    /** The next download of [fileName] stops after [bytes] bytes with a connection reset. */
    fun cutNextDownloadAfter(bytes: Long, fileName: String) {
        cutAfterBytes = fileName to bytes
    }

    /**
     * Points the app's camera service at this server, and (under Robolectric) puts the phone on
     * the camera's Wi-Fi.
     */
    fun connectApp(context: Context) {
        previousBaseUrl = previousBaseUrl ?: System.getProperty(baseUrlProperty)
        System.setProperty(baseUrlProperty, baseUrl)
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(wifiManager).setConnectionInfo(info)
    }

    protected abstract fun route(request: Request): Response?

    private var previousBaseUrl: String? = null

    override fun close() {
        // Back to the build's setting (a closed loopback port), never to the camera's own address.
        previousBaseUrl?.let { System.setProperty(baseUrlProperty, it) } ?: System.clearProperty(baseUrlProperty)
        open -= this
        server.close()
    }

    private fun handle(socket: Socket) = socket.use {
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = readLine(input)?.split(" ") ?: return
        if (requestLine.size < 2) return
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val bodyLength = headers["content-length"]?.toIntOrNull() ?: 0
        val body = String(input.readNBytes(bodyLength), Charsets.UTF_8)
        val path = URLDecoder.decode(requestLine[1].substringBefore('?'), "UTF-8")
        val request = Request(requestLine[0], path, headers, body)
        requests += request
        val out = socket.getOutputStream()
        when (val response = route(request)) {
            null -> writeHead(out, 404, "text/plain", 0L)
            is Response.Text -> {
                val bytes = response.body.toByteArray(Charsets.UTF_8)
                writeHead(out, response.status, response.contentType, bytes.size.toLong())
                out.write(bytes)
            }
            is Response.FileBody -> serveFile(socket, out, response.file, headers["range"])
        }
        out.flush()
    }

    private fun serveFile(socket: Socket, out: OutputStream, file: File, range: String?) {
        val length = file.length()
        val start = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
        if (start != null && start >= length) {
            writeHead(out, 416, "text/plain", 0L, "Content-Range: bytes */$length")
            return
        }
        val from = start ?: 0L
        if (start != null) {
            writeHead(out, 206, "video/mp4", length - from, "Content-Range: bytes $from-${length - 1}/$length")
        } else {
            writeHead(out, 200, "video/mp4", length)
        }
        val cut = cutAfterBytes?.takeIf { it.first == file.name }?.also { cutAfterBytes = null }?.second
        file.inputStream().use { fileInput ->
            fileInput.skip(from)
            if (cut == null) {
                fileInput.copyTo(out)
                return
            }
            out.write(fileInput.readNBytes(cut.toInt()))
            out.flush()
            // Give the app time to read what was sent, then reset the connection.
            Thread.sleep(1_000)
            socket.setSoLinger(true, 0)
        }
    }

    private fun writeHead(out: OutputStream, status: Int, contentType: String, length: Long, vararg extra: String) {
        val head = buildString {
            append("HTTP/1.1 $status ${if (status < 300) "OK" else "Error"}\r\n")
            append("Content-Type: $contentType\r\nContent-Length: $length\r\nConnection: close\r\n")
            extra.forEach { append(it).append("\r\n") }
            append("\r\n")
        }
        out.write(head.toByteArray(Charsets.US_ASCII))
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.US_ASCII.name())
            if (b == '\n'.code) return line.toString(Charsets.US_ASCII.name()).trimEnd('\r')
            line.write(b)
        }
    }

    companion object {
        private val open = CopyOnWriteArrayList<CameraStubServer>()

        /** The file that an open stand-in serves at [url], as the host's media shadows read it; null for none. */
        fun fileAt(url: String): File? =
            open.firstNotNullOfOrNull { stub -> stub.videoFiles().firstOrNull { stub.fileUrl(it) == url } }
    }
}
