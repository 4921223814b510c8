/*
 * Wraps BiometricScreen as a navigation destination: invoke receives the animated scope and back
 * stack entry a route supplies and renders the screen with the held controller.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.biometric.BiometricScreen

class BiometricComposable(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        BiometricScreen(navController)
    }
}
