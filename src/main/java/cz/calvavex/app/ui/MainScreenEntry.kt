/*
 * Shows the main screen with the navigation controller and both view models owned by the activity,
 * so it shares state with other screens using those same instances.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.main.MainScreen

@Composable
fun AnimatedContentScope.MainScreenEntry(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    activity: MainActivity
) {
    MainScreen(
        navigator = navController,
        securityViewModel = activity.securityViewModel,
        mainActivityViewModel = activity.mainActivityViewModel
    )
}
