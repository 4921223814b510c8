/*
 * Shows the biometric offer with text and buttons picked from the view model's biometricResult.
 * Only AuthenticationSet gives two choices; every other result gives a single Next. Each button
 * ends in the local goToMainScreen, which sends GoToNextScreen to the model and then navigates to
 * the main screen, removing the tutorial graph. Activate also sends ActivateBiometric first, so
 * the model always receives that event before GoToNextScreen.
 */
package cz.calvavex.app.ui.biometric

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.biometricViewModel
import cz.calvavex.app.ui.ComposableLifecycle
import cz.calvavex.app.ui.TutorialGraphDestination
import cz.calvavex.app.ui.composables.BlueBaseText
import cz.calvavex.app.ui.composables.BlueButton
import cz.calvavex.app.ui.composables.BlueHeaderText
import cz.calvavex.app.ui.main.MainScreenDestination
import cz.calvavex.app.ui.theme.blueUK
import cz.calvavex.app.utils.BiometricPromptManager

/**
 * Last tutorial step: offers biometric sign-in. Activate stores it as on, Maybe later leaves it
 * off; either way the tutorial is marked done and the main screen follows. A device that cannot
 * authenticate only says why and offers Next.
 */
@Composable
fun BiometricScreen(
    navigator: NavController,
    model: BiometricViewModel = biometricViewModel(App.appModule.dataStoreRepository),
) {
    // Collected while the lifecycle is at least STARTED, so a result changed on resume redraws the
    // text and buttons.
    val state by model.biometricState.collectAsStateWithLifecycle()

    // The user may enrol a biometric in the system settings and come back.
    ComposableLifecycle { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.onEvent(BiometricEvent.Resume)
        }
    }

    // Shared by all three buttons, so the tutorial is finished the same way whichever one is
    // pressed.
    fun goToMainScreen() {
        // onEvent is a plain call made from a click handler, so navigation does not wait for any
        // work it starts.
        model.onEvent(BiometricEvent.GoToNextScreen)
        navigator.navigate(MainScreenDestination.toRouteName()) {
            // The tutorial is done, so Back must not return to it.
            popUpTo(TutorialGraphDestination.toRouteName()) {
                // inclusive removes the tutorial graph's own entry as well as the screens inside
                // it.
                inclusive = true
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(50.dp))
        BlueHeaderText(
            stringResource(R.string.aktivate_biometric),
            Modifier.fillMaxWidth(),
            TextAlign.Left
        )
        Spacer(Modifier.height(16.dp))
        // weight(1f) fills the space between header and buttons, centring the icon and text there
        // and pushing the buttons to the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.face_id),
                contentDescription = stringResource(R.string.biometrics),
                modifier = Modifier.size(96.dp),
                tint = blueUK
            )
            Spacer(Modifier.height(24.dp))
            // AuthenticationSet shows the invitation and AuthenticationNotSet a hint to enrol a
            // biometric; any other value shows the not-supported text.
            BlueBaseText(
                stringResource(
                    when (state.biometricResult) {
                        is BiometricPromptManager.BiometricResult.AuthenticationSet ->
                            R.string.activate_biometric_text
                        is BiometricPromptManager.BiometricResult.AuthenticationNotSet ->
                            R.string.biometric_verification_not_set
                        else -> R.string.biometric_verification_not_supported
                    }
                ),
                textAlign = TextAlign.Center
            )
        }

        // The same check as the text, so the Activate button appears only next to the invitation.
        if (state.biometricResult is BiometricPromptManager.BiometricResult.AuthenticationSet) {
            BlueButton({
                // Sent before goToMainScreen, so the setting is requested before the tutorial is
                // marked done.
                model.onEvent(BiometricEvent.ActivateBiometric)
                goToMainScreen()
            }, stringResource(R.string.activate))
            TextButton({ goToMainScreen() }) {
                Text(stringResource(R.string.maybe_later), color = blueUK)
            }
        } else {
            // Next sends no ActivateBiometric, so biometrics stay off on this path.
            BlueButton({ goToMainScreen() }, stringResource(R.string.next))
        }
        Spacer(Modifier.height(16.dp))
    }
}
