package com.ixrotra.actionmoments.ui

/**
 * Colour tones of the source picker's buttons; SourcePicker.kt maps each to a key-cap palette.
 */
internal enum class SourcePickerButtonTone {
    Local,
    CameraDisconnected,
    CameraConnectable,
    CameraConnected,
}
