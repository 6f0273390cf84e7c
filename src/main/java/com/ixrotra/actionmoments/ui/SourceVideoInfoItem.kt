package com.ixrotra.actionmoments.ui

/** One detail of the selected video (source, date, size, duration, download speed). */
data class SourceVideoInfoItem(
    val label: String,
    val value: String,
)
