/*
 * Opens the PIN-creation screen from a navigation entry, passing on the changePin flag and the
 * security view model that the activity owns and shares with other screens.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.createPin.CreatePinScreen
import cz.calvavex.app.ui.createPin.CreatePinScreenDestination

@Composable
fun AnimatedContentScope.CreatePinEntry(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    activity: MainActivity
) {
    val args = backStackEntry.arguments
    // changePin is null only when the entry has no argument bundle; a bundle without that key
    // yields false from getBoolean.
    CreatePinScreen(
        navigator = navController,
        args = CreatePinScreenDestination(
            changePin = args?.getBoolean("changePin")
        ),
        securityViewModel = activity.securityViewModel
    )
}
