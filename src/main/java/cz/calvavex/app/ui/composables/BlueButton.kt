/*
 * Primary action button in the brand blue, taking a click handler and a label.
 */
package cz.calvavex.app.ui.composables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.calvavex.app.ui.theme.blueUK

/**
 * Full-width button in the brand blue with a white label.
 */
@Composable
fun BlueButton(onClick: () -> Unit, text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and full width with 16 dp side padding is always appended
    // after it.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = blueUK, contentColor = Color.White)
    ) {
        // The label sets white explicitly, so it stays white regardless of the button's content
        // colour.
        Text(text = text, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
