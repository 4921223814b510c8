/*
 * Wraps SettingsScreen as a navigation destination; invoke renders it with the held controller and
 * the securityViewModel taken from the activity, the view model the PIN screens also read.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.settings.SettingsScreen

class SettingsComposable(
    private val navController: NavHostController,
    private val activity: MainActivity
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(navController, securityViewModel = activity.securityViewModel)
    }
}
