/*
 * Draws the close icon for the QR code dialog from a vector resource, at a fixed 24 dp size and
 * tinted white, with the cancel string as its accessibility label.
 */
package cz.calvavex.app.ui.qr

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import cz.calvavex.app.R

@Composable
fun QrCodeDialogScreenCloseIcon() {
    Icon(
        imageVector = ImageVector.vectorResource(R.drawable.close),
        contentDescription = stringResource(R.string.cancel),
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}
