/*
 * Two selectable analysis depths, passed to the workspace's onDepthChange callback.
 */
package com.ixrotra.actionmoments.ui

enum class AnalysisDepth {
    FAST,
    STANDARD,
}
