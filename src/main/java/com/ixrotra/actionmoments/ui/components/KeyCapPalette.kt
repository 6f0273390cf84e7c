package com.ixrotra.actionmoments.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Colours of a key cap: the face ([containerColor]), its darker rim ([borderColor], also the lower
 * edge that makes the cap look raised) and the label ([contentColor]). A selected cap, such as the
 * chosen template chip, is filled with [selectedContainerColor] and labelled with
 * [selectedContentColor]; both default to the unselected look's rim and label.
 */
data class KeyCapPalette(
    val containerColor: Color,
    val borderColor: Color,
    val contentColor: Color,
    val selectedContentColor: Color = contentColor,
    val selectedContainerColor: Color = borderColor,
)
