package com.ixrotra.actionmoments.stubs

import com.ixrotra.actionmoments.camera.Insta360CameraRemoteService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Stand-in for an Insta360 camera's Wi-Fi server (http://192.168.42.1 on the camera): answers
 * POST /osc/state with the OSC state whose "storageUri" is the camera's DCIM/Camera01/ directory,
 * GET of that directory with its HTML index page (one row per .mp4: link, "dd-MMM-yyyy HH:mm" date,
 * a size cell like "64.0K" whose name attribute is the size in bytes), and GET of a file
 * with the file (Range supported). The files of [videoFolder] are the directory's contents; a
 * file's capture time is its last-modified time. [connectApp] points Insta360CameraRemoteService here.
 */
class Insta360CameraStub(videoFolder: File) : CameraStubServer(videoFolder) {
    override val ssid: String = "X4 1A2B3C.OSC"
    override val baseUrlProperty: String = Insta360CameraRemoteService.BASE_URL_PROPERTY

    override fun fileUrl(file: File): String = "$baseUrl$DIRECTORY${file.name}"

    override fun route(request: Request): Response? {
        if (request.method == "POST" && request.path == "/osc/state") {
            val state = JSONObject().put("storageUri", "$baseUrl$DIRECTORY").put("batteryLevel", 0.8)
            return Response.Text("application/json", JSONObject().put("fingerprint", "FIG_0001").put("state", state).toString())
        }
        if (request.path == DIRECTORY) {
            val dateFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)
            val rows = videoFiles().filter { it.name.endsWith(".mp4", ignoreCase = true) }.joinToString("\n") { file ->
                "<tr><td><a href=\"${file.name}\">${file.name}</a></td><td>${dateFormat.format(Date(file.lastModified()))}</td>" +
                    "<td name=${file.length()} class=\"s\">${displayedSize(file.length())}</td></tr>"
            }
            val page = "<html><body><h1>Index of $DIRECTORY</h1><table>\n" +
                "<tr><th>Name</th><th>Last modified</th><th>Size</th></tr>\n$rows\n</table></body></html>"
            return Response.Text("text/html", page)
        }
        val name = request.path.removePrefix(DIRECTORY)
        return videoFiles().firstOrNull { it.name == name && request.path != name }?.let { Response.FileBody(it) }
    }

    /** Sizes as the camera's index shows them: binary units with one decimal. */
    private fun displayedSize(bytes: Long): String = when {
        bytes >= 1L shl 30 -> String.format(Locale.US, "%.1fG", bytes / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1L shl 20 -> String.format(Locale.US, "%.1fM", bytes / (1024.0 * 1024.0))
        else -> String.format(Locale.US, "%.1fK", bytes / 1024.0)
    }

    private companion object {
        const val DIRECTORY = "/DCIM/Camera01/"
    }
}
