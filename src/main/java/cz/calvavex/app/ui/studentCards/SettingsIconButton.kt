/*
 * Draws a gear icon button that navigates to the settings screen when tapped.
 */
package cz.calvavex.app.ui.studentCards

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavController
import cz.calvavex.app.R
import cz.calvavex.app.ui.settings.SettingsScreenDestination

/**
 * Declared as an extension on RowScope, so it can only be called from inside a Row's content
 * lambda.
 */
@Composable
internal fun RowScope.SettingsIconButton(
    navigator: NavController,
) {
    // Navigates by the route string that SettingsScreenDestination returns from toRouteName.
    IconButton(onClick = { navigator.navigate(SettingsScreenDestination.toRouteName()) }) {
        // With no contentDescription, screen readers get no spoken label for this button.
        Icon(
            painter = painterResource(R.drawable.ic_settings),
            contentDescription = null,
        )
    }
}
