package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.ui.AnalysisDepth

/**
 * Key of the in-memory result cache of the screen: one completed analysis per video (the URI's
 * string form), analysis depth and scan configuration signature. The template is not part of the
 * key; a restored result is re-ranked with the current template.
 */
data class AnalysisResultCacheKey(
    val uri: String,
    val depth: AnalysisDepth,
    val analysisConfigSignature: String,
)

/** Builds the cache key for an analysis of uri at depth under the given config signature. */
fun buildAnalysisResultCacheKey(
    uri: Uri,
    depth: AnalysisDepth,
    analysisConfigSignature: String,
): AnalysisResultCacheKey {
    return AnalysisResultCacheKey(
        uri = uri.toString(),
        depth = depth,
        analysisConfigSignature = analysisConfigSignature,
    )
}
