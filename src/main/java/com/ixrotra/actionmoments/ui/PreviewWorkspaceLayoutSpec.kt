package com.ixrotra.actionmoments.ui

/**
 * Layout of the preview workspace: whether the source picker sits beside the preview card, the
 * picker's width and the padding around the preview inside the card, all in dp.
 */
data class PreviewWorkspaceLayoutSpec(
    val showSideSourcePicker: Boolean,
    val sourcePickerWidthDp: Int,
    val previewHorizontalPaddingDp: Int,
    val previewVerticalPaddingDp: Int,
)
