package com.ixrotra.actionmoments.stubs

import com.ixrotra.actionmoments.camera.GoProCameraRemoteService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for a GoPro camera's Wi-Fi media server (http://10.5.5.9:8080 on the camera): answers
 * GET /gopro/media/list with the camera's JSON media list ({"media":[{"d":"100GOPRO","fs":[{"n",
 * "cre" (seconds), "s" (bytes)}]}]}) and GET /videos/DCIM/100GOPRO/<file> with the file (Range
 * supported). The files of [videoFolder] are the camera's 100GOPRO directory; a file's capture
 * time is its last-modified time. [connectApp] points GoProCameraRemoteService here.
 */
class GoProCameraStub(videoFolder: File) : CameraStubServer(videoFolder) {
    override val ssid: String = "GP24500001"
    override val baseUrlProperty: String = GoProCameraRemoteService.BASE_URL_PROPERTY

    override fun fileUrl(file: File): String = "$baseUrl/videos/DCIM/$DIRECTORY/${file.name}"

    override fun route(request: Request): Response? {
        if (request.path == "/gopro/media/list") {
            val files = JSONArray()
            videoFiles().forEach { file ->
                files.put(
                    JSONObject()
                        .put("n", file.name)
                        .put("cre", (file.lastModified() / 1000L).toString())
                        .put("mod", (file.lastModified() / 1000L).toString())
                        .put("s", file.length().toString())
                )
            }
            val media = JSONArray().apply { if (files.length() > 0) put(JSONObject().put("d", DIRECTORY).put("fs", files)) }
            return Response.Text("application/json", JSONObject().put("id", "1").put("media", media).toString())
        }
        val name = request.path.removePrefix("/videos/DCIM/$DIRECTORY/")
        return videoFiles().firstOrNull { it.name == name && request.path != name }?.let { Response.FileBody(it) }
    }

    private companion object {
        const val DIRECTORY = "100GOPRO"
    }
}
