/*
 * Wraps Material3's Button with the app's 10dp rounded shape, a semi-bold label and a colour set
 * chosen per variant. The when over the variant lists every constant and has no else, so it only
 * compiles while each variant has colours.
 */
package com.ixrotra.actionmoments.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.ui.accentBlue

/** Looks of [AmButton]. Primary is the filled accent button of a screen's main action. */
enum class AmButtonVariant {
    Primary,
}

/** The app's text button; [fullWidth] stretches it over the available width. */
@Composable
fun AmButton(
    text: String,
    onClick: () -> Unit,
    variant: AmButtonVariant = AmButtonVariant.Primary,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
) {
    // A new AmButtonVariant constant makes this when fail to compile until it gets its own
    // colours.
    val colors = when (variant) {
        // Enabled buttons draw white text on the accent. Disabled buttons draw grey text on light
        // grey instead of Material's default disabled colours.
        AmButtonVariant.Primary -> ButtonDefaults.buttonColors(
            containerColor = accentBlue,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFC9CDD2),
            disabledContentColor = Color(0xFF7A828B),
        )
    }
    Button(
        onClick = onClick,
        modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = colors,
    ) {
        Text(text = text, fontWeight = FontWeight.SemiBold)
    }
}
