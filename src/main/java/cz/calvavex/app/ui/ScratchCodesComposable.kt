/*
 * Wraps ScratchCodesScreen as a navigation destination, so a route's content can call invoke with
 * its scope and entry to render the screen with the held controller.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.scratchCodes.ScratchCodesScreen

class ScratchCodesComposable(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ScratchCodesScreen(navController)
    }
}
