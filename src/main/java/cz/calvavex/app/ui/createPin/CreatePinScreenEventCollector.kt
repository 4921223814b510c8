/*
 * Reacts to CreatePinViewModel's one-off events for the PIN creation screen. A ShakePin event
 * shakes the dots, waits for the shake to end and then clears the entered digits. A NextScreen
 * event marks the user as authorized in SecurityViewModel and then leaves the screen. How it
 * leaves depends on changePin in the screen arguments.
 */
package cz.calvavex.app.ui.createPin

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.navigation.NavController
import cz.calvavex.app.ui.LoginGraphDestination
import cz.calvavex.app.ui.SecurityEvent
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.TutorialGraphDestination
import cz.calvavex.app.ui.pin.PinKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class CreatePinScreenEventCollector(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val coroutineScope: CoroutineScope,
    private val view: View,
    private val viewModel: CreatePinViewModel,
    private val securityViewModel: SecurityViewModel,
    private val args: CreatePinScreenDestination,
    private val navigator: NavController
) :
    FlowCollector<CreatePinViewModel.CreatePinScreenEvents> {
    override suspend fun emit(value: CreatePinViewModel.CreatePinScreenEvents) {
        when (value) {
            is CreatePinViewModel.CreatePinScreenEvents.ShakePin -> {
                animateText(offsetX, coroutineScope, view)
                // Matches the 800 ms shake, so the dots are cleared only after the animation ends.
                delay(800)
                viewModel.onEvent(PinKeyEvent.removeAll())
            }

            is CreatePinViewModel.CreatePinScreenEvents.NextScreen -> {
                // Authorizes before any navigation, so the next destination already sees an
                // authorized state.
                securityViewModel.onEvent(SecurityEvent.Authorize(true))

                // A null changePin counts as false and goes on to the tutorial.
                if (args.changePin == true) {
                    navigator.navigateUp()
                    return
                }

                navigator.navigate(TutorialGraphDestination.toRouteName()) {
                    // Removes the login graph from the back stack, including its start, so Back
                    // does not return to PIN creation.
                    popUpTo(LoginGraphDestination.toRouteName()) {
                        inclusive = true
                    }
                }
            }
        }
    }

}
