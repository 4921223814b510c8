package cz.calvavex.app.ui.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.pin.PinScreenDestination

/**
 * Returns whether the user is authorized; while not, the user is sent to the PIN screen, which
 * returns here once the PIN (or biometrics) authorizes again.
 */
@Composable
fun rememberAuthorizationGuard(navigator: NavController, securityViewModel: SecurityViewModel): Boolean {
    val isAuthorized by securityViewModel.isAuthorized.collectAsStateWithLifecycle()
    // Keyed on the flag, so the redirect fires once per change to unauthorized, not on every
    // recomposition.
    LaunchedEffect(isAuthorized) {
        if (!isAuthorized) {
            // Single top, so a second guarded screen cannot stack another PIN screen.
            navigator.navigate(PinScreenDestination().toRoute()) {
                launchSingleTop = true
            }
        }
    }
    // Callers return early on false, so guarded content never composes while unauthorized.
    return isAuthorized
}
