/*
 * Shows one code in a white card beside a circular progress ring, where progress is a fraction
 * from 0 to 1 given by the caller. TOTPCodeCardItem picks the text style from progress: below 0.9
 * the code is steady blue text, and from 0.9 on it goes to FlashTextView, which pulses it in red.
 * UkProgressIndicatorItem draws the ring and turns red only above 0.9. A null code is shown as
 * empty text.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cz.calvavex.app.ui.theme.blueUK
import cz.calvavex.app.ui.theme.redUK

@Preview
@Composable
fun TOTPCodeCardItemPreview() {
    // Progress 0.1 is below the 0.9 threshold, so the preview shows the steady blue style.
    TOTPCodeCardItem("666666", 0.1f)
}

@Composable
fun TOTPCodeCardItem(code: String?, progress: Float) {
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Near the end of the validity period the code starts flashing
            if (progress >= 0.9f) {
                // weight(1f) gives the text all the width the ring leaves, so the ring stays at
                // the right edge in both branches.
                FlashTextView(
                    code ?: "",
                    Modifier.weight(1f),
                    28.sp,
                    FontWeight.Bold,
                )
            } else {
                Text(
                    text = code ?: "",
                    modifier = Modifier.weight(1f),
                    color = blueUK,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // At exactly 0.9 the code already flashes, but this ring stays blue until progress is
            // above 0.9.
            UkProgressIndicatorItem(progress)
        }
    }
}

@Composable
fun FlashTextView(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit,
    fontWeight: FontWeight
) {
    // Remembered, so the pulse keeps running across recompositions instead of restarting each time
    // progress changes.
    val infiniteTransition = rememberInfiniteTransition()
    // Alpha fades from 1 to 0 over 700 ms, then Reverse plays it back to 1, so one full blink
    // takes 1.4 s.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    Text(
        text = text,
        modifier = modifier,
        color = redUK.copy(alpha = alpha),
        fontSize = fontSize,
        fontWeight = fontWeight
    )
}

@Composable
fun UkProgressIndicatorItem(progress: Float) {
    // The track uses the same colour at half alpha, so the unfilled part of the ring stays visible
    // but lighter.
    CircularProgressIndicator(
        progress = { progress },
        color = if (progress > 0.9f) redUK else blueUK,
        strokeWidth = 15.dp,
        trackColor = if (progress > 0.9f) redUK.copy(alpha = 0.5f) else blueUK.copy(alpha = 0.5f)
    )
}
