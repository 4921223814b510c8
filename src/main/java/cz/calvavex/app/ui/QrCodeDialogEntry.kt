/*
 * Reads the QR code scheme and TOTP secret arguments from a navigation entry and opens the QR code
 * dialog with the activity's security view model.
 */
package cz.calvavex.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.qr.QrCodeDialogScreen
import cz.calvavex.app.ui.qr.QrCodeDialogScreenDestination

@Composable
fun QrCodeDialogEntry(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    activity: MainActivity
) {
    val args = backStackEntry.arguments
    // A missing bundle or key becomes an empty string before the secret goes through ifNotBlank.
    val scheme = args?.getString("qrCodeScheme") ?: ""
    val totpSecret = args?.getString("totpSecret") ?: ""

    QrCodeDialogScreen(
        navigator = navController,
        args = QrCodeDialogScreenDestination(
            qrCodeScheme = scheme,
            totpSecret = totpSecret.ifNotBlank()
        ),
        securityViewModel = activity.securityViewModel
    )
}
