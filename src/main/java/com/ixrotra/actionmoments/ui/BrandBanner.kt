/*
 * Draws the app's brand banner in two layouts: a horizontal strip for landscape and a sideways
 * flag for portrait. LandscapeBrandBanner puts the app name, an optional secondary name and a
 * subtitle in a column, with a version pill pushed to the far end. PortraitBrandBanner wraps
 * BrandBannerContent in the gradient PromoFlagSurface and turns it a quarter turn counterclockwise
 * so it reads bottom to top in a narrow column. Both layouts read their text from string
 * resources, hide a blank secondary name, and chain languageToggle into the caller's modifier.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R

@Composable
fun LandscapeBrandBanner(
    appVersionName: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth before padding, so the 4dp/2dp insets
    // shrink the content area instead of growing the banner. SpaceBetween keeps the text column at
    // the start and the pill at the end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .languageToggle()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val appName = stringResource(id = R.string.app_name)
                Text(
                    text = appName,
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                val secondary = stringResource(id = R.string.app_name_en)
                // A blank or whitespace-only resource drops this Text entirely, so no empty slot
                // or trailing 8dp gap is left after the name.
                if (secondary.isNotBlank()) {
                    Text(
                        text = secondary,
                        color = textSecond,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
            // The subtitle stays on one line and is cut with an ellipsis when it overflows the
            // width the Column receives.
            Text(
                text = stringResource(id = R.string.workspace_subtitle),
                color = textSecond,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Landscape always uses the compact pill: 9dp/4dp padding and 10sp text.
        VersionPill(appVersionName, compact = true)
    }
}

@Composable
fun PortraitBrandBanner(
    appVersionName: String,
    modifier: Modifier = Modifier,
) {
    // The box fixes the footprint at 88dp by portraitPreviewHeight. Center alignment keeps the
    // oversized, rotated surface on the box's middle so that, once turned, it lines up with the
    // box.
    Box(
        modifier = modifier
            .width(88.dp)
            .height(portraitPreviewHeight)
            .languageToggle(),
        contentAlignment = Alignment.Center,
    ) {
        // rotate() only changes drawing, not layout, so the surface is measured as
        // portraitPreviewHeight wide (required, past the box's 88dp) by 74dp tall and then turned
        // upright to fill the 88dp-wide, portraitPreviewHeight-tall box. Swapping width and height
        // here would show a short, wide flag.
        PromoFlagSurface(
            modifier = Modifier
                .rotate(-90f)
                .requiredWidth(portraitPreviewHeight)
                .height(74.dp),
        ) {
            // With compact=true, the fonts shrink and the subtitle may wrap to two lines. This
            // fits the 74dp flag height, which leaves 46dp for content after 14dp of vertical
            // padding on each side.
            BrandBannerContent(appVersionName, compact = true)
        }
    }
}

@Composable
private fun PromoFlagSurface(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Corners run topStart, topEnd, bottomEnd, bottomStart, so opposite corners match: 22dp on one
    // diagonal and 12dp on the other. Background and border are applied before padding so they
    // cover the whole surface, while children are inset by 18dp/14dp.
    val shape = RoundedCornerShape(22.dp, 12.dp, 22.dp, 12.dp)
    Box(
        modifier = modifier
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF18384A), Color(0xFF2B6175), Color(0xFFC5653B)),
                ),
                shape,
            )
            .border(1.dp, Color(0x55FFF2E2), shape)
            .padding(horizontal = 18.dp, vertical = 14.dp),
    ) {
        // matchParentSize follows the padded content area without adding to the Box's size. With
        // the extra 6dp, the inner border sits 24dp from the side edges and 20dp from the top and
        // bottom.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(6.dp)
                .border(1.dp, Color(0x18FFFFFF), RoundedCornerShape(16.dp)),
        )
        // The radius of 999dp is clamped to half the 4dp height, which gives the bar fully round
        // ends. It is anchored at the top end of the padded area.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .width(72.dp)
                .height(4.dp)
                .background(Color(0x33FFFFFF), RoundedCornerShape(999.dp)),
        )
        // Children of a Box draw in order, so the caller's content is drawn last, over both
        // decorations.
        content()
    }
}

@Composable
private fun BoxScope.BrandBannerContent(
    appVersionName: String,
    compact: Boolean,
) {
    // The BoxScope receiver is what allows align here. The offset moves the faint watermark
    // 10dp/12dp past the bottom-end corner into the padding without changing layout, and it draws
    // beneath the Row declared after it.
    Text(
        text = "ACTION MOMENTS",
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .offset(x = 10.dp, y = 12.dp),
        color = Color(0x14FFFFFF),
        fontSize = if (compact) 34.sp else 42.sp,
        fontWeight = FontWeight.Bold,
    )

    // Because of weight(1f), the pill is measured first and the text column takes only the width
    // that remains, so long names are squeezed instead of pushing the pill out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .align(Alignment.CenterStart),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 5.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val appName = stringResource(id = R.string.app_name)
                Text(
                    text = appName,
                    color = Color.White,
                    fontSize = if (compact) 18.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                val secondary = stringResource(id = R.string.app_name_en)
                if (secondary.isNotBlank()) {
                    Text(
                        text = secondary,
                        color = Color(0xFFE0EEF6),
                        fontSize = if (compact) 12.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                        maxLines = 1,
                    )
                }
            }
            // In compact mode, two 13sp lines give at most 26sp of subtitle, keeping the column
            // within the flag's height.
            Text(
                text = stringResource(id = R.string.workspace_subtitle),
                color = Color(0xFFF3E7DA),
                fontSize = if (compact) 10.sp else 12.sp,
                lineHeight = if (compact) 13.sp else 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) 2 else 1,
            )
        }

        VersionPill(appVersionName, compact)
    }
}

@Composable
private fun VersionPill(
    appVersionName: String,
    compact: Boolean = false,
) {
    // The background is applied before the padding, so the tint fills the padded capsule.
    Box(
        modifier = Modifier
            .background(Color(0x12000000), RoundedCornerShape(999.dp))
            .padding(horizontal = if (compact) 9.dp else 12.dp, vertical = if (compact) 4.dp else 5.dp)
    ) {
        // The version_label format receives two arguments in order: appVersionName, then "CN".
        Text(
            text = stringResource(id = R.string.version_label, appVersionName, "CN"),
            color = textSecond,
            fontSize = if (compact) {
                10.sp
            } else {
                11.sp
            },
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Currently leaves the modifier unchanged.
@Composable
private fun Modifier.languageToggle(): Modifier {
    return this
}
