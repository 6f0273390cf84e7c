package com.ixrotra.actionmoments.camera

/*
 * The cameras record a low-resolution proxy (LRV) next to each original. These map an original's
 * file name or download URL to its proxy's; null means the name has no proxy form.
 */

// GoPro: GX010123.MP4 / GH010123.MP4 -> GL010123.LRV
private val goProOriginalName = Regex("^G[HX](\\d{6})\\.MP4$", RegexOption.IGNORE_CASE)

// Insta360: VID_20240101_120000_00_001.mp4 -> LRV_20240101_120000_00_001.mp4
private val insta360OriginalName = Regex("^VID_(.+\\.mp4)$", RegexOption.IGNORE_CASE)

fun mapGoProOriginalToLrvName(originalName: String): String? =
    goProOriginalName.matchEntire(originalName)?.let { "GL${it.groupValues[1]}.LRV" }

fun mapInsta360OriginalToLrvName(originalName: String): String? =
    insta360OriginalName.matchEntire(originalName)?.let { "LRV_${it.groupValues[1]}" }

fun mapGoProOriginalToLrvUrl(originalUrl: String): String? =
    mapLastPathSegment(originalUrl, ::mapGoProOriginalToLrvName)

fun mapInsta360OriginalToLrvUrl(originalUrl: String): String? =
    mapLastPathSegment(originalUrl, ::mapInsta360OriginalToLrvName)

/**
 * Replaces the file name after the last '/', keeping any query string.
 */
private fun mapLastPathSegment(url: String, mapName: (String) -> String?): String? {
    val path = url.substringBefore('?')
    val query = url.substring(path.length)
    val slash = path.lastIndexOf('/')
    if (slash < 0) return null
    val mapped = mapName(path.substring(slash + 1)) ?: return null
    return path.substring(0, slash + 1) + mapped + query
}
