/*
 * Reads the title and description arguments from a navigation back-stack entry and opens the alert
 * dialog screen with them.
 */
package cz.calvavex.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AlertDialogEntry(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
    val args = backStackEntry.arguments
    // A missing bundle or key becomes an empty string, so the screen never gets null.
    val title = args?.getString("title") ?: ""
    val description = args?.getString("description") ?: ""

    AlertDialogScreen(
        navController = navController,
        args = AlertDialogScreenDestination(title = title, description = description)
    )
}
