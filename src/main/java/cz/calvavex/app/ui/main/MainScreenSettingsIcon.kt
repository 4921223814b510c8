/*
 * Renders the settings vector icon tinted white, with a localized content description for
 * accessibility.
 */
package cz.calvavex.app.ui.main

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import cz.calvavex.app.R

object MainScreenSettingsIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.settings),
            contentDescription = stringResource(R.string.settings),
            tint = Color.White,
        )
    }
}
