/*
 * Wraps TOTPQRCodeScannerScreen as a navigation destination: invoke takes the scope and back stack
 * entry a route supplies and renders the scanner with the held controller.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.totpCodes.TOTPQRCodeScannerScreen

class TotpQrCodeScannerComposable(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        TOTPQRCodeScannerScreen(navController)
    }
}
