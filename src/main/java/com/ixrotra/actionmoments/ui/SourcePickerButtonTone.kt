package com.ixrotra.actionmoments.ui

/**
 * Private to this file, so other files cannot use these tones.
 */
private enum class SourcePickerButtonTone {
    Local,
    CameraDisconnected,
    CameraConnectable,
    CameraConnected,
}
