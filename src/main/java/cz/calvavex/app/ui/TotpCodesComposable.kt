/*
 * Wraps TOTPCodesScreen as a navigation destination: invoke takes the scope and back stack entry
 * from a route's content and renders the screen with the held controller.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.totpCodes.TOTPCodesScreen

class TotpCodesComposable(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        TOTPCodesScreen(navController)
    }
}
