/*
 * Turns one regex match from an Insta360 directory listing into a video entry, reading group 1 as
 * link, 2 as date, 3 as byte count and 4 as displayed size.
 */
package com.ixrotra.actionmoments.camera

import java.net.URL

internal class Insta360DirectoryIndexRowParser(
    private val baseUrl: String
) : (MatchResult) -> DirectoryVideoEntry? {
    override fun invoke(match: MatchResult): DirectoryVideoEntry? {
        val href = match.groupValues[1]
        val fileName = href.substringAfterLast('/')
        // Links whose file name starts with LRV_ or PROXY_ in any case yield null.
        if (fileName.uppercase().startsWith("LRV_") || fileName.uppercase().startsWith("PROXY_")) return null
        return DirectoryVideoEntry(
            displayName = fileName,
            downloadUrl = URL(URL(baseUrl), href).toString(),
            capturedAtLabel = Insta360CameraRemoteService.formatCapturedAt(match.groupValues[2].trim()),
            capturedAtEpochMs = Insta360CameraRemoteService.parseCapturedAtEpochMs(match.groupValues[2].trim()),
            fileSizeBytes = match.groupValues[3].toLongOrNull() ?: Insta360CameraRemoteService.parseDisplayedSize(match.groupValues[4].trim())
        )
    }
}
