/*
 * Picks which setDataSource overload to use for a media Uri. The retriever and the extractor both
 * send http and https Uris through the path-string overload with no headers, and send every other
 * scheme through the Context overload.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.IOException
import java.util.Locale

internal fun Uri.isRemoteMediaUri(): Boolean {
    // Lowercasing with a fixed locale makes HTTPS or Http match too; a Uri with no scheme gives
    // null and counts as local.
    val normalizedScheme = scheme?.lowercase(Locale.US)
    return normalizedScheme == "http" || normalizedScheme == "https"
}

internal fun MediaMetadataRetriever.setDataSourceCompat(context: Context, uri: Uri) {
    if (uri.isRemoteMediaUri()) {
        setDataSource(uri.toString(), emptyMap())
    } else {
        setDataSource(context, uri)
    }
}

@Throws(IOException::class)
internal fun MediaExtractor.setDataSourceCompat(context: Context, uri: Uri) {
    if (uri.isRemoteMediaUri()) {
        setDataSource(uri.toString(), emptyMap())
    } else {
        setDataSource(context, uri, null)
    }
}
