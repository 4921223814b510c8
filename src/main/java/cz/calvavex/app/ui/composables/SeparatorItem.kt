/*
 * Draws a thin horizontal divider line in the app's gray theme color, with a preview entry that
 * renders it with default arguments.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import cz.calvavex.app.ui.theme.grayUk

@Composable
@Preview
fun SeparatorItemPreview() {
    SeparatorItem()
}

@Composable
fun SeparatorItem(modifier: Modifier = Modifier, textAlign: TextAlign = TextAlign.Center) {
    // Padding comes before background in the chain, so the 1 dp gray line at 40% opacity is inset
    // 8 dp from each side of the full width.
    Box(
        modifier
            .height(1.dp)
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 0.dp)
            .background(color = grayUk.copy(alpha = 0.4f)),
        contentAlignment = Alignment.TopStart
    ) {}
}
