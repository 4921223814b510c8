/*
 * Wraps LoginScreen as a navigation destination, rendering it with the held NavHostController each
 * time a route's content calls invoke with its scope and entry.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.login.LoginScreen

class LoginComposable(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        LoginScreen(navController)
    }
}
