/*
 * Renders a source picker with a title and two key-cap buttons: one picks a local video, the other
 * opens camera videos. The buttons sit either in a narrow column or in a full-width row.
 * PreviewSourcePicker turns a portrait flag into a layout and hands everything to
 * SourcePickerSurface, which places the title and both buttons. The camera button's label and tone
 * both follow the remote camera entry status through separate when-mappings. Each button counts
 * the explicit line breaks in its label and sizes its height, padding and text from that count,
 * while the click callbacks pass straight through untouched.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface

@Composable
fun PreviewSourcePicker(
    isPortraitLayout: Boolean,
    remoteCameraEntryStatus: RemoteCameraEntryStatus,
    onPickLocalVideo: () -> Unit,
    onOpenCameraVideos: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Portrait selects Vertical and anything else selects Horizontal; the caller's modifier goes
    // through unchanged, so outer placement stays with the caller.
    SourcePickerSurface(
        modifier = modifier,
        layout = if (isPortraitLayout) SourcePickerLayout.Vertical else SourcePickerLayout.Horizontal,
        remoteCameraEntryStatus = remoteCameraEntryStatus,
        onPickLocalVideo = onPickLocalVideo,
        onOpenCameraVideos = onOpenCameraVideos
    )
}

@Composable
private fun SourcePickerSurface(
    modifier: Modifier = Modifier,
    layout: SourcePickerLayout,
    remoteCameraEntryStatus: RemoteCameraEntryStatus,
    onPickLocalVideo: () -> Unit,
    onOpenCameraVideos: () -> Unit
) {
    val isVerticalLayout = layout == SourcePickerLayout.Vertical
    // Vertical layout gets no horizontal padding, so the fixed-width column keeps its full width;
    // both layouts get 2dp of vertical padding.
    Box(
        modifier = modifier.padding(
            horizontal = if (isVerticalLayout) 0.dp else 2.dp,
            vertical = 2.dp
        ),
        contentAlignment = Alignment.TopStart
    ) {
        if (isVerticalLayout) {
            // The column is fixed at 84dp and both buttons fill that width, so label text must fit
            // it, usually by carrying its own line breaks.
            Column(
                modifier = Modifier.width(84.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Narrowed to 52dp with up to two centred lines, so a long title wraps inside the
                // column instead of widening it.
                Text(
                    text = stringResource(R.string.source_picker_title),
                    color = textPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    lineHeight = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(52.dp)
                )
                SourcePickerPrimaryButton(
                    label = stringResource(R.string.source_local_video_vertical),
                    tone = SourcePickerButtonTone.Local,
                    compact = true,
                    onClick = onPickLocalVideo,
                    modifier = Modifier.fillMaxWidth()
                )
                // Vertical label resources are separate from the horizontal ones; a vertical label
                // with newlines makes this button taller through the line count in
                // SourcePickerPrimaryButton.
                SourcePickerPrimaryButton(
                    label = stringResource(verticalLabelRes(remoteCameraEntryStatus)),
                    tone = remoteCameraEntryStatus.toButtonTone(),
                    compact = true,
                    onClick = onOpenCameraVideos,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        } else {
            // The title takes its natural width, and the two buttons split the remaining width
            // equally through weight(1f) each, with 8dp gaps between children.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.source_picker_title),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                SourcePickerPrimaryButton(
                    label = stringResource(R.string.source_local_video_horizontal),
                    tone = SourcePickerButtonTone.Local,
                    compact = true,
                    onClick = onPickLocalVideo,
                    modifier = Modifier.weight(1f)
                )
                SourcePickerPrimaryButton(
                    label = stringResource(horizontalLabelRes(remoteCameraEntryStatus)),
                    tone = remoteCameraEntryStatus.toButtonTone(),
                    compact = true,
                    onClick = onOpenCameraVideos,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Used as an expression, this when must cover every status, so adding a status fails to compile
 * until it gets a tone here and labels in both label functions.
 */
private fun RemoteCameraEntryStatus.toButtonTone(): SourcePickerButtonTone {
    return when (this) {
        RemoteCameraEntryStatus.DISCONNECTED -> SourcePickerButtonTone.CameraDisconnected
        RemoteCameraEntryStatus.CONNECTABLE -> SourcePickerButtonTone.CameraConnectable
        RemoteCameraEntryStatus.CONNECTED -> SourcePickerButtonTone.CameraConnected
    }
}

/**
 * Returns a string resource id for the row layout; each status has its own label.
 */
private fun horizontalLabelRes(status: RemoteCameraEntryStatus): Int {
    return when (status) {
        RemoteCameraEntryStatus.DISCONNECTED -> R.string.source_camera_disconnected_horizontal
        RemoteCameraEntryStatus.CONNECTABLE -> R.string.source_camera_connectable_horizontal
        RemoteCameraEntryStatus.CONNECTED -> R.string.source_camera_connected_horizontal
    }
}

/**
 * Returns the column-layout counterpart of horizontalLabelRes, keyed by the same three statuses.
 */
private fun verticalLabelRes(status: RemoteCameraEntryStatus): Int {
    return when (status) {
        RemoteCameraEntryStatus.DISCONNECTED -> R.string.source_camera_disconnected_vertical
        RemoteCameraEntryStatus.CONNECTABLE -> R.string.source_camera_connectable_vertical
        RemoteCameraEntryStatus.CONNECTED -> R.string.source_camera_connected_vertical
    }
}

@Composable
private fun SourcePickerPrimaryButton(
    label: String,
    tone: SourcePickerButtonTone,
    compact: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Counts only explicit '\n' characters plus one, so "A\nB" gives 2; wrapping done by the text
    // layout is not counted.
    val lineCount = label.count { it == '\n' } + 1
    val keyCapPalette = paletteForTone(tone)

    KeyCapSurface(
        palette = keyCapPalette,
        onClick = onClick,
        modifier = modifier,
        height = when {
            // Three or more lines give 78dp and two lines give 62dp. A single line gives 30dp when
            // compact and 34dp otherwise; every call in this file passes compact = true.
            lineCount >= 3 -> 78.dp
            lineCount == 2 -> 62.dp
            compact -> 30.dp
            else -> 34.dp
        },
        minWidth = 8.dp,
        contentPadding = PaddingValues(
            horizontal = 8.dp,
            vertical = when {
                // Vertical padding grows with the line count: 10dp for three or more lines, 8dp
                // for two and 4dp for one.
                lineCount >= 3 -> 10.dp
                lineCount == 2 -> 8.dp
                else -> 4.dp
            }
        )
    ) {
        // maxLines is capped at 3 with Clip overflow, so a label with four lines, such as
        // "A\nB\nC\nD", shows three and cuts the rest.
        Text(
            text = label,
            color = keyCapPalette.contentColor,
            fontSize = when {
                // The font shrinks to 11sp at three or more lines so they fit in 78dp; two-line
                // and compact single-line labels use 12sp.
                lineCount >= 3 -> 11.sp
                lineCount == 2 -> 12.sp
                compact -> 12.sp
                else -> 13.sp
            },
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = when {
                // Two-line labels get a 16sp line height to fill the 62dp button, while every
                // other count uses 13sp.
                lineCount >= 3 -> 13.sp
                lineCount == 2 -> 16.sp
                else -> 13.sp
            },
            maxLines = lineCount.coerceAtMost(3),
            overflow = TextOverflow.Clip
        )
    }
}

/**
 * Maps each tone to fixed container and border colours; the content colour is white for all four
 * tones.
 */
private fun paletteForTone(tone: SourcePickerButtonTone): KeyCapPalette {
    return when (tone) {
        SourcePickerButtonTone.Local -> KeyCapPalette(
            containerColor = Color(0xFF49A968),
            borderColor = Color(0xFF2C7E49),
            contentColor = Color.White
        )

        SourcePickerButtonTone.CameraDisconnected -> KeyCapPalette(
            containerColor = Color(0xFFF0C24E),
            borderColor = Color(0xFFD49423),
            contentColor = Color.White
        )

        SourcePickerButtonTone.CameraConnectable -> KeyCapPalette(
            containerColor = Color(0xFF97D97A),
            borderColor = Color(0xFF58A94A),
            contentColor = Color.White
        )

        SourcePickerButtonTone.CameraConnected -> KeyCapPalette(
            containerColor = Color(0xFF43B866),
            borderColor = Color(0xFF217B3A),
            contentColor = Color.White
        )
    }
}
