/*
 * Full-screen loading overlay: a half-transparent white layer with a red spinner centred on it.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cz.calvavex.app.ui.theme.redUK

/**
 * Progress overlay over the whole screen; it swallows taps so nothing underneath reacts while
 * loading.
 */
@Composable
fun LodingItem(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then fillMaxSize, the veil and the click catcher.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        // Red spinner, centred by the Box.
        CircularProgressIndicator(color = redUK)
    }
}
