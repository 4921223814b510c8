/*
 * Shows one student card passed through navigation as JSON. invoke reads the card argument from
 * the back stack entry and decodes it into a StudentCard. A missing, blank or undecodable argument
 * makes the screen navigate up. Otherwise it renders StudentCardDetailScreen with the activity's
 * securityViewModel.
 */
package cz.calvavex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cz.calvavex.app.ui.studentCards.StudentCard
import cz.calvavex.app.ui.studentCards.StudentCardDetailScreen
import cz.calvavex.app.ui.studentCards.StudentCardDetailScreenDestination
import kotlinx.serialization.json.Json

class StudentCardDetailComposable(
    private val navController: NavHostController,
    private val activity: MainActivity
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val studentCard = backStackEntry.arguments
            ?.getString(StudentCardDetailScreenDestination.ArgumentStudentCard)
            ?.takeIf { it.isNotBlank() }
            ?.let { studentCardJson ->
                runCatching {
                    // Any decode failure, such as malformed JSON or a shape that does not fit
                    // StudentCard, becomes null instead of throwing.
                    Json.decodeFromString<StudentCard>(studentCardJson)
                }.getOrNull()
            }

        if (null == studentCard) {
            // No usable card was passed, leave the screen
            LaunchedEffect(key1 = Unit) {
                // Keyed on Unit, the effect launches once when this branch enters composition, so
                // recompositions do not pop again.
                navController.navigateUp()
            }
        } else {
            StudentCardDetailScreen(
                navController,
                studentCard,
                activity.securityViewModel
            )
        }
    }
}
