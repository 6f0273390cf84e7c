package com.ixrotra.actionmoments

/**
 * Unknown fields are empty strings, never null.
 */
internal data class SelectedSourceVideoInfo(
    val sourceLabel: String,
    val durationLabel: String,
    val capturedAtLabel: String,
    val sizeLabel: String
)
