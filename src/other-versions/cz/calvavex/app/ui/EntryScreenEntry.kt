/*
 * Shows the entry screen and passes it only the navigation controller, with no arguments or view
 * models.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.EntryScreenEntry(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    EntryScreen(navController = navController)
}
