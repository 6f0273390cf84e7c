/*
 * Gives screens one shared container: a rounded card with a soft top-to-bottom gradient face, an
 * outline in the shared edge colour, and 10dp inner padding.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.ui.cardEdge

/** A full-width card with the app's light face and edge; its content is laid out in a column. */
@Composable
fun AmCard(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The background and border use the same shape, so the fill and outline meet at the rounded
    // corners. Padding comes last, so it insets only the content and not the drawn face.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFFFBF9F6), Color(0xFFF1EDE7))), shape)
            .border(1.dp, cardEdge, shape)
            .padding(10.dp),
        content = content,
    )
}
