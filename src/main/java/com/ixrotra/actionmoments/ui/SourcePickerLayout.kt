package com.ixrotra.actionmoments.ui

/** Vertical: a narrow column beside a portrait preview. Horizontal: a row above the preview. */
enum class SourcePickerLayout {
    Vertical,
    Horizontal,
}
