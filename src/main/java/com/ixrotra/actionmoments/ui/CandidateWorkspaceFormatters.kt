package com.ixrotra.actionmoments.ui

/** Text formatting that the candidate workspace takes from the screen, e.g. clip times. */
class CandidateWorkspaceFormatters(
    private val formatTime: (Long) -> String,
) {
    /** A position in milliseconds as the screen shows times elsewhere. */
    fun formatMs(ms: Long): String = formatTime(ms)
}
