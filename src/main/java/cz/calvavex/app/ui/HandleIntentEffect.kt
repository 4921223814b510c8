/*
 * Passes the activity's current intent, with the nav controller, to MainActivity.handleIntent, and
 * does nothing when the intent is null.
 */
package cz.calvavex.app.ui

import androidx.navigation.NavHostController

class HandleIntentEffect(
    private val activity: MainActivity,
    private val navController: NavHostController
) {

    suspend operator fun invoke() {
        activity.intent?.let { intent ->
            activity.handleIntent(intent, navController)
        }
    }
}
