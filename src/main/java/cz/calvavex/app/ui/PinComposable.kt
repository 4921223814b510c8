/*
 * Adapts the PIN entry destination: invoke reads the changePin flag from the back stack entry into
 * a PinScreenDestination and renders PinScreen with the activity's securityViewModel.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.pin.PinScreen
import cz.calvavex.app.ui.pin.PinScreenDestination

class PinComposable(
    private val navController: NavHostController,
    private val activity: MainActivity
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing changePin key reads as false; the value is null only when the entry carries no
        // arguments at all.
        val route = PinScreenDestination(backStackEntry.arguments?.getBoolean("changePin"))

        PinScreen(
            navController,
            route,
            activity.securityViewModel
        )
    }
}
