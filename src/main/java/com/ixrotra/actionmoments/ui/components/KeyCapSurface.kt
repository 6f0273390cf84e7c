package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A raised, key-cap shaped button. The rim colour shows as a 1dp outline and a 2dp lower edge under
 * the face. [height] fixes the height; without it the cap is at least [minHeight] tall and grows
 * with its content. A disabled cap is dimmed and ignores taps; [selected] fills the face with the
 * palette's selected colour.
 */
@Composable
fun KeyCapSurface(
    palette: KeyCapPalette,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    height: Dp? = null,
    minHeight: Dp = 0.dp,
    minWidth: Dp = 0.dp,
    cornerRadius: Dp = 10.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    val face = if (selected) palette.selectedContainerColor else palette.containerColor
    Box(
        modifier = modifier
            .then(if (height != null) Modifier.height(height) else Modifier.heightIn(min = minHeight))
            .widthIn(min = minWidth)
            .alpha(if (enabled) 1f else 0.55f)
            .clip(shape)
            .background(palette.borderColor, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            // The rim stays visible below the face as the cap's lower edge.
            .padding(bottom = 2.dp)
            .background(face, shape)
            .border(1.dp, palette.borderColor, shape)
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
