/*
 * Builds the video preview workspace in Compose: a source picker beside or above a card that
 * stacks a PlayerView, an optional sampling frame, a progress bar and floating playback buttons.
 * PreviewWorkspaceSection picks the arrangement from resolvePreviewWorkspaceLayout, then hands
 * every state value and callback down through PortraitPreviewCard or AmCard to
 * PreviewPlayerContent. PreviewPlayerContent layers VideoPreviewWithOverlay, the progress
 * indicator and PreviewFloatingControls in one Box, so later children draw over the video. No
 * state is held here; each toggle only calls back with the requested value, and the caller must
 * recompose with new values for anything to change.
 */
package com.ixrotra.actionmoments.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmCard

/**
 * Maps the portrait flag to fixed sizes. In portrait the picker sits at the side, 76dp wide, and
 * the card gets 4dp horizontal and 10dp vertical inner padding. Otherwise the picker is not placed
 * at the side and every size is zero, because that branch of PreviewWorkspaceSection stacks the
 * picker above the card and reads none of these values.
 */
internal fun resolvePreviewWorkspaceLayout(isPortraitPreview: Boolean): PreviewWorkspaceLayoutSpec =
    if (isPortraitPreview) {
        PreviewWorkspaceLayoutSpec(
            showSideSourcePicker = true,
            sourcePickerWidthDp = 76,
            previewHorizontalPaddingDp = 4,
            previewVerticalPaddingDp = 10,
        )
    } else {
        PreviewWorkspaceLayoutSpec(
            showSideSourcePicker = false,
            sourcePickerWidthDp = 0,
            previewHorizontalPaddingDp = 0,
            previewVerticalPaddingDp = 0,
        )
    }

/**
 * Shows the player surface sized from the clamped aspect ratio, or a fixed 16:9 placeholder when
 * there is no video. The sampling bitmap, when present, covers the video and blocks tap-to-play.
 */
@Composable
internal fun VideoPreviewWithOverlay(
    selectedVideo: Uri?,
    player: ExoPlayer,
    videoAspect: Float,
    isPlaying: Boolean,
    overlayVisible: Boolean,
    playbackLocked: Boolean,
    samplingPreviewBitmap: Bitmap? = null,
    samplingPreviewLabel: String? = null,
    onTogglePlay: () -> Unit,
) {
    // A non-null bitmap alone switches the whole box into sampling mode. The label is optional and
    // does not affect this.
    val showSamplingPreview = samplingPreviewBitmap != null
    // Clamp extreme aspect ratios so the preview stays usable.
    val normalizedAspect = videoAspect.coerceIn(0.42857143f, 2.3333333f)
    // The early return means no PlayerView is created while no video is selected, so the player is
    // not bound to any view during that time.
    if (selectedVideo == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFD8D3CB),
                            Color(0xFFC5BFB7),
                        )
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = stringResource(R.string.video_preview_empty), color = textSecond)
        }
        return
    }

    // BoxWithConstraints supplies maxWidth, which is needed to tell whether a tall video filled to
    // the full width would exceed portraitPreviewHeight.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Tall videos are capped at the portrait preview height instead of filling the width.
        val shouldLimitPortraitHeight = normalizedAspect < 1f &&
            maxWidth / normalizedAspect > portraitPreviewHeight
        // Example: with a 360dp-wide slot and aspect 0.5625, the natural height is 360 / 0.5625 =
        // 640dp. If that exceeds portraitPreviewHeight, the box is portraitPreviewHeight tall and
        // portraitPreviewHeight × 0.5625 wide, centred by TopCenter. Wide videos (aspect ≥ 1)
        // always take the width branch.
        val previewModifier = if (shouldLimitPortraitHeight) {
            Modifier
                .width(portraitPreviewHeight * normalizedAspect)
                .height(portraitPreviewHeight)
        } else {
            Modifier
                .fillMaxWidth()
                .aspectRatio(normalizedAspect)
        }
        // Taps on the surface toggle playback only when no sampling frame is shown and playback is
        // not locked. A disabled clickable swallows nothing and fires nothing.
        Box(
            modifier = previewModifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(enabled = !showSamplingPreview && !playbackLocked, onClick = onTogglePlay),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory runs once per view, so update reassigns the player to keep the
            // PlayerView bound to whatever ExoPlayer instance is passed on recomposition. The
            // view's own controller is off, so a tap reaches the box's onTogglePlay.
            AndroidView(
                factory = { context ->
                    PlayerView(context).also { view ->
                        view.useController = false
                        view.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view -> view.player = player },
            )
            // Drawn after the AndroidView, so the frame sits on top of the video. Fit scaling with
            // a faint dark backing fills any letterbox area around the bitmap.
            samplingPreviewBitmap?.let { frame ->
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = stringResource(R.string.cd_sampling_preview),
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x20000000)),
                    contentScale = ContentScale.Fit,
                )
                // Blank or null labels are skipped, so no empty pill is drawn. Long labels are cut
                // to one line with an ellipsis.
                if (!samplingPreviewLabel.isNullOrBlank()) {
                    Text(
                        text = samplingPreviewLabel,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(8.dp)
                            .background(Color(0x88000000), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The centre button is hidden during sampling, matching the disabled surface click.
            // When playback is locked it is still shown but disabled.
            if (overlayVisible && !showSamplingPreview) {
                PlaybackOverlayButton(
                    isPlaying = isPlaying,
                    enabled = !playbackLocked,
                    onClick = onTogglePlay,
                    modifier = Modifier.align(Alignment.Center),
                    buttonSize = 56.dp,
                )
            }
        }
    }
}

/**
 * Lays out the same three buttons vertically for a portrait video and horizontally otherwise. The
 * caller's modifier goes to the container, so alignment and padding apply to the whole group.
 */
@Composable
internal fun PreviewFloatingControls(
    selectedVideo: Uri?,
    isFullPlaying: Boolean,
    clipLoop: Boolean,
    isMuted: Boolean,
    isPortraitVideo: Boolean,
    playbackLocked: Boolean,
    onToggleFullPlay: () -> Unit,
    onClipLoopChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // PreviewControlButtons emits its buttons with no layout of its own, so this Column or Row
    // decides their arrangement and the 8dp spacing.
    if (isPortraitVideo) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PreviewControlButtons(
                selectedVideo = selectedVideo,
                isFullPlaying = isFullPlaying,
                clipLoop = clipLoop,
                isMuted = isMuted,
                playbackLocked = playbackLocked,
                onToggleFullPlay = onToggleFullPlay,
                onClipLoopChange = onClipLoopChange,
                onMuteChange = onMuteChange,
            )
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PreviewControlButtons(
                selectedVideo = selectedVideo,
                isFullPlaying = isFullPlaying,
                clipLoop = clipLoop,
                isMuted = isMuted,
                playbackLocked = playbackLocked,
                onToggleFullPlay = onToggleFullPlay,
                onClipLoopChange = onClipLoopChange,
                onMuteChange = onMuteChange,
            )
        }
    }
}

/**
 * Top-level preview area that chooses a side-by-side or stacked arrangement and forwards all
 * player state and callbacks unchanged.
 */
@Composable
internal fun PreviewWorkspaceSection(
    isPortraitPreview: Boolean,
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    videoAspect: Float,
    isPlayerPlaying: Boolean,
    currentPositionMs: Long,
    totalMs: Long,
    overlayVisible: Boolean,
    samplingPreviewBitmap: Bitmap?,
    samplingPreviewLabel: String?,
    scanning: Boolean,
    playbackLocked: Boolean,
    playMode: PlayMode,
    clipLoop: Boolean,
    isMuted: Boolean,
    remoteCameraEntryStatus: RemoteCameraEntryStatus,
    onPickLocalVideo: () -> Unit,
    onOpenCameraVideos: () -> Unit,
    onTogglePlay: () -> Unit,
    onToggleFullPlay: () -> Unit,
    onClipLoopChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
) {
    val layout = resolvePreviewWorkspaceLayout(isPortraitPreview)
    // Portrait layout: the picker has a fixed width and the card takes all remaining width through
    // weight(1f).
    if (layout.showSideSourcePicker) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both branches pass isPortraitLayout matching the branch taken, so
            // PreviewSourcePicker can adapt to a narrow side column or a full-width strip.
            PreviewSourcePicker(
                isPortraitLayout = true,
                remoteCameraEntryStatus = remoteCameraEntryStatus,
                onPickLocalVideo = onPickLocalVideo,
                onOpenCameraVideos = onOpenCameraVideos,
                modifier = Modifier.width(layout.sourcePickerWidthDp.dp),
            )
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PortraitPreviewCard(
                    horizontalPadding = layout.previewHorizontalPaddingDp.dp,
                    verticalPadding = layout.previewVerticalPaddingDp.dp,
                    activePlayerVideo = activePlayerVideo,
                    player = player,
                    videoAspect = videoAspect,
                    isPlayerPlaying = isPlayerPlaying,
                    currentPositionMs = currentPositionMs,
                    totalMs = totalMs,
                    overlayVisible = overlayVisible,
                    samplingPreviewBitmap = samplingPreviewBitmap,
                    samplingPreviewLabel = samplingPreviewLabel,
                    scanning = scanning,
                    playbackLocked = playbackLocked,
                    playMode = playMode,
                    clipLoop = clipLoop,
                    isMuted = isMuted,
                    onTogglePlay = onTogglePlay,
                    onToggleFullPlay = onToggleFullPlay,
                    onClipLoopChange = onClipLoopChange,
                    onMuteChange = onMuteChange,
                )
            }
        }
    } else {
        // Stacked layout: the picker sits above the card and the controls are forced into a row
        // (isPortraitVideo = false).
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PreviewSourcePicker(
                isPortraitLayout = false,
                remoteCameraEntryStatus = remoteCameraEntryStatus,
                onPickLocalVideo = onPickLocalVideo,
                onOpenCameraVideos = onOpenCameraVideos,
            )
            AmCard {
                PreviewPlayerContent(
                    activePlayerVideo = activePlayerVideo,
                    player = player,
                    videoAspect = videoAspect,
                    isPlayerPlaying = isPlayerPlaying,
                    currentPositionMs = currentPositionMs,
                    totalMs = totalMs,
                    overlayVisible = overlayVisible,
                    samplingPreviewBitmap = samplingPreviewBitmap,
                    samplingPreviewLabel = samplingPreviewLabel,
                    scanning = scanning,
                    playbackLocked = playbackLocked,
                    playMode = playMode,
                    clipLoop = clipLoop,
                    isMuted = isMuted,
                    isPortraitVideo = false,
                    onTogglePlay = onTogglePlay,
                    onToggleFullPlay = onToggleFullPlay,
                    onClipLoopChange = onClipLoopChange,
                    onMuteChange = onMuteChange,
                )
            }
        }
    }
}

/**
 * Card frame used only in the portrait layout. The gradient and the border share the 14dp shape,
 * so they line up.
 */
@Composable
private fun PortraitPreviewCard(
    horizontalPadding: androidx.compose.ui.unit.Dp,
    verticalPadding: androidx.compose.ui.unit.Dp,
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    videoAspect: Float,
    isPlayerPlaying: Boolean,
    currentPositionMs: Long,
    totalMs: Long,
    overlayVisible: Boolean,
    samplingPreviewBitmap: Bitmap?,
    samplingPreviewLabel: String?,
    scanning: Boolean,
    playbackLocked: Boolean,
    playMode: PlayMode,
    clipLoop: Boolean,
    isMuted: Boolean,
    onTogglePlay: () -> Unit,
    onToggleFullPlay: () -> Unit,
    onClipLoopChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
) {
    // Modifier order matters: the padding comes after the background and border, so it insets the
    // player inside the frame rather than outside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFF5F1EC),
                        Color(0xFFE2DDD6),
                    )
                ),
                RoundedCornerShape(14.dp)
            )
            .border(1.dp, cardEdge, RoundedCornerShape(14.dp))
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Always passes isPortraitVideo = true, so in this layout the floating controls stack
        // vertically.
        PreviewPlayerContent(
            activePlayerVideo = activePlayerVideo,
            player = player,
            videoAspect = videoAspect,
            isPlayerPlaying = isPlayerPlaying,
            currentPositionMs = currentPositionMs,
            totalMs = totalMs,
            overlayVisible = overlayVisible,
            samplingPreviewBitmap = samplingPreviewBitmap,
            samplingPreviewLabel = samplingPreviewLabel,
            scanning = scanning,
            playbackLocked = playbackLocked,
            playMode = playMode,
            clipLoop = clipLoop,
            isMuted = isMuted,
            isPortraitVideo = true,
            onTogglePlay = onTogglePlay,
            onToggleFullPlay = onToggleFullPlay,
            onClipLoopChange = onClipLoopChange,
            onMuteChange = onMuteChange,
        )
    }
}

/**
 * Stacks the video, a progress bar and the floating controls in one Box, with later children drawn
 * above earlier ones.
 */
@Composable
private fun PreviewPlayerContent(
    activePlayerVideo: Uri?,
    player: ExoPlayer,
    videoAspect: Float,
    isPlayerPlaying: Boolean,
    currentPositionMs: Long,
    totalMs: Long,
    overlayVisible: Boolean,
    samplingPreviewBitmap: Bitmap?,
    samplingPreviewLabel: String?,
    scanning: Boolean,
    playbackLocked: Boolean,
    playMode: PlayMode,
    clipLoop: Boolean,
    isMuted: Boolean,
    isPortraitVideo: Boolean,
    onTogglePlay: () -> Unit,
    onToggleFullPlay: () -> Unit,
    onClipLoopChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The sampling label is forwarded only while scanning. A bitmap shown outside a scan
        // therefore appears without its caption.
        VideoPreviewWithOverlay(
            selectedVideo = activePlayerVideo,
            player = player,
            videoAspect = videoAspect,
            isPlaying = isPlayerPlaying,
            overlayVisible = overlayVisible,
            playbackLocked = playbackLocked,
            samplingPreviewBitmap = samplingPreviewBitmap,
            samplingPreviewLabel = if (scanning) samplingPreviewLabel else null,
            onTogglePlay = onTogglePlay,
        )
        // The bar shows only for a loaded video with a known positive duration, no sampling frame
        // and no scan in progress. It also stays hidden before playback has ever moved, so a
        // freshly loaded, paused video at position 0 shows no bar.
        val showPlaybackProgress = activePlayerVideo != null &&
            totalMs > 0L &&
            samplingPreviewBitmap == null &&
            !scanning &&
            (isPlayerPlaying || currentPositionMs > 0L)
        if (showPlaybackProgress) {
            // Example: position 2500 over total 10000 gives 0.25. A position past the end, such as
            // 12000, is clamped to 1.0. coerceAtLeast(1L) keeps the divisor non-zero even though
            // the condition above already requires totalMs > 0.
            LinearProgressIndicator(
                progress = {
                    (currentPositionMs.toFloat() / totalMs.coerceAtLeast(1L)).coerceIn(0f, 1f)
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = Color(0xFFF0B84A),
                trackColor = Color(0x66000000),
            )
        }
        // The full-play button reads as active only when the mode is FULL and the player is
        // actually playing. A paused FULL session shows it as inactive.
        PreviewFloatingControls(
            selectedVideo = activePlayerVideo,
            isFullPlaying = playMode == PlayMode.FULL && isPlayerPlaying,
            clipLoop = clipLoop,
            isMuted = isMuted,
            isPortraitVideo = isPortraitVideo,
            playbackLocked = playbackLocked,
            onToggleFullPlay = onToggleFullPlay,
            onClipLoopChange = onClipLoopChange,
            onMuteChange = onMuteChange,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 10.dp),
        )
    }
}

/**
 * Emits three buttons directly into the caller's Row or Column. Full play needs a video and no
 * lock, while loop and mute stay enabled even with no video selected.
 */
@Composable
private fun PreviewControlButtons(
    selectedVideo: Uri?,
    isFullPlaying: Boolean,
    clipLoop: Boolean,
    isMuted: Boolean,
    playbackLocked: Boolean,
    onToggleFullPlay: () -> Unit,
    onClipLoopChange: (Boolean) -> Unit,
    onMuteChange: (Boolean) -> Unit,
) {
    // The icon stays PlayArrow in both states; only the content description and the active styling
    // change with isFullPlaying.
    PreviewFloatingActionButton(
        active = isFullPlaying,
        enabled = selectedVideo != null && !playbackLocked,
        onClick = onToggleFullPlay,
    ) {
        PreviewGlyph(
            imageVector = Icons.Outlined.PlayArrow,
            contentDescription = stringResource(if (isFullPlaying) R.string.cd_pause_full else R.string.cd_play_full),
            size = 18.dp,
        )
    }
    // Sends the inverse of the current value, so the caller's state decides what is shown next.
    // Repeat marks loop on and RepeatOne marks it off.
    PreviewFloatingActionButton(
        active = clipLoop,
        enabled = true,
        onClick = { onClipLoopChange(!clipLoop) },
    ) {
        PreviewGlyph(
            imageVector = if (clipLoop) Icons.Outlined.Repeat else Icons.Outlined.RepeatOne,
            contentDescription = stringResource(if (clipLoop) R.string.cd_loop_on else R.string.cd_loop_off),
            size = 17.dp,
        )
    }
    // Same pattern as loop: the callback receives !isMuted, and the icon and description follow
    // the isMuted value passed in.
    PreviewFloatingActionButton(
        active = isMuted,
        enabled = true,
        onClick = { onMuteChange(!isMuted) },
    ) {
        PreviewGlyph(
            imageVector = if (isMuted) Icons.AutoMirrored.Outlined.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp,
            contentDescription = stringResource(if (isMuted) R.string.cd_muted else R.string.cd_unmuted),
            size = 17.dp,
        )
    }
}

/**
 * Fixed light tint so the glyph stays visible on the dark translucent button backgrounds.
 */
@Composable
private fun PreviewGlyph(
    imageVector: ImageVector,
    contentDescription: String?,
    size: androidx.compose.ui.unit.Dp,
) {
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = Modifier.size(size),
        tint = Color(0xFFF2F4F7),
    )
}

/**
 * A 32dp circular button whose look tracks active and enabled. Disabling dims the whole button and
 * turns off clicks, but keeps it in the layout.
 */
@Composable
private fun PreviewFloatingActionButton(
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // alpha comes before background and border in the chain, so the 0.45 dimming applies to the
    // fill, the outline and the content together.
    Box(
        modifier = Modifier
            .size(32.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                if (active) {
                    // The active state uses a more opaque fill and a brighter outline than the
                    // inactive state below.
                    Color(0xB2202630)
                } else {
                    Color(0x7A12161C)
                },
                CircleShape,
            )
            .border(
                1.dp,
                if (active) {
                    Color(0x72FFFFFF)
                } else {
                    Color(0x33FFFFFF)
                },
                CircleShape,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The slot is centred by the Box, so a glyph of any size sits in the middle of the circle.
        content()
    }
}
