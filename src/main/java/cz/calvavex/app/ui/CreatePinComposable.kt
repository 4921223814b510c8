/*
 * Adapts the create-PIN destination: invoke turns the back stack arguments into a
 * CreatePinScreenDestination and renders CreatePinScreen with the controller and the activity's
 * securityViewModel.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.createPin.CreatePinScreen
import cz.calvavex.app.ui.createPin.CreatePinScreenDestination

class CreatePinComposable(
    private val navController: NavHostController,
    private val activity: MainActivity
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Bundle.getBoolean gives false for a missing key, so null reaches the destination only
        // when the entry has no arguments bundle.
        val route = CreatePinScreenDestination(backStackEntry.arguments?.getBoolean("changePin"))

        CreatePinScreen(
            navController,
            route,
            securityViewModel = activity.securityViewModel
        )
    }
}
