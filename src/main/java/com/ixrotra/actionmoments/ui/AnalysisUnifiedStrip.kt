package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The analysis timeline: one strip over the whole video. The upper band shows the cached part of a
 * downloading source, the scanned segments, the near-miss segments (faint while the near-miss list
 * is collapsed), the candidate clips and, on top, the selected clips; the lower band shows how
 * densely each part was sampled. The range being played is outlined. Segments are fractions of the
 * video (0..1); clip and active ranges are in ms and are scaled by [totalMs], so they are left out
 * while the duration is unknown.
 */
@Composable
internal fun AnalysisUnifiedStrip(
    analysisStage: AnalysisStage,
    totalMs: Long,
    activeRange: Pair<Long, Long>?,
    clipRanges: List<Pair<Long, Long>>,
    timelineScanSegments: List<Pair<Float, Float>>,
    samplingDensityBins: List<Float>,
    timelineNearMissSegments: List<Pair<Float, Float>>,
    nearMissExpanded: Boolean,
    timelineSelectedSegments: List<Pair<Float, Float>>,
    cacheProgress: Float?,
) {
    // Before any run the strip is an empty track; afterwards the segments of the last run stay.
    val scanColor = if (analysisStage == AnalysisStage.ANALYZING) Color(0x662A5C8A) else Color(0x402A5C8A)
    val nearMissColor = if (nearMissExpanded) Color(0xE6F0B84A) else Color(0x59F0B84A)
    val toRatio = { ms: Long -> (ms.toFloat() / totalMs.coerceAtLeast(1L).toFloat()).coerceIn(0f, 1f) }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
    ) {
        val bandHeight = size.height * 0.64f
        val densityTop = bandHeight + 2.dp.toPx()
        val densityHeight = size.height - densityTop
        drawRoundRect(Color(0x14000000), size = Size(size.width, bandHeight), cornerRadius = CornerRadius(4.dp.toPx()))
        cacheProgress?.let { drawBand(0f to it.coerceIn(0f, 1f), 0f, bandHeight, Color(0x40F0B84A)) }
        timelineScanSegments.forEach { drawBand(it, 0f, bandHeight, scanColor) }
        timelineNearMissSegments.forEach { drawBand(it, bandHeight * 0.5f, bandHeight * 0.5f, nearMissColor) }
        if (totalMs > 0L) {
            clipRanges.forEach { (startMs, endMs) ->
                drawBand(toRatio(startMs) to toRatio(endMs), 0f, bandHeight, Color(0x9949A968))
            }
        }
        timelineSelectedSegments.forEach { drawBand(it, 0f, bandHeight, Color(0xFF2C7E49)) }
        // Density bins split the width evenly; each bar is scaled against the densest bin.
        val maxDensity = samplingDensityBins.maxOrNull()?.takeIf { it > 0f }
        if (maxDensity != null) {
            val binWidth = size.width / samplingDensityBins.size
            samplingDensityBins.forEachIndexed { index, density ->
                val barHeight = densityHeight * (density / maxDensity).coerceIn(0f, 1f)
                drawRect(
                    accentBlue.copy(alpha = 0.45f),
                    topLeft = Offset(index * binWidth, size.height - barHeight),
                    size = Size(binWidth, barHeight)
                )
            }
        }
        if (totalMs > 0L && activeRange != null) {
            val start = toRatio(activeRange.first) * size.width
            val end = toRatio(activeRange.second) * size.width
            drawRect(
                textPrimary,
                topLeft = Offset(start, 0f),
                size = Size((end - start).coerceAtLeast(2.dp.toPx()), bandHeight),
                style = Stroke(width = 1.5.dp.toPx())
            )
        }
    }
}

private fun DrawScope.drawBand(segment: Pair<Float, Float>, top: Float, height: Float, color: Color) {
    val start = segment.first.coerceIn(0f, 1f) * size.width
    val end = segment.second.coerceIn(0f, 1f) * size.width
    if (end <= start) return
    drawRect(color, topLeft = Offset(start, top), size = Size(end - start, height))
}
