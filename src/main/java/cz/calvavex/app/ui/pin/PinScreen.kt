/*
 * Shows a PIN entry screen that lets the user in by typed digits or by a biometric prompt, and
 * swallows the system back button while it is shown. PinViewModel holds the pin state and sends
 * one-off events over sharedFlow. The screen reacts to them by authorizing through
 * SecurityViewModel and leaving, by shaking and clearing the dots on a failed PIN, or by opening
 * the prompt from the activity's BiometricPromptManager. A successful biometric result goes back
 * to the model as a key event, and each resume asks the model to check again whether the prompt
 * should show.
 */
package cz.calvavex.app.ui.pin

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.pinViewModel
import cz.calvavex.app.ui.ComposableLifecycle
import cz.calvavex.app.ui.MainActivity
import cz.calvavex.app.ui.SecurityEvent
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.activityContext
import cz.calvavex.app.ui.composables.BlueHeaderText
import cz.calvavex.app.ui.composables.SeparatorItem
import cz.calvavex.app.ui.createPin.CreatePinScreenDestination
import cz.calvavex.app.ui.createPin.PinKeyboard
import cz.calvavex.app.ui.createPin.PointBox
import cz.calvavex.app.ui.createPin.animateText
import cz.calvavex.app.utils.BiometricPromptManager
import kotlinx.coroutines.delay

@Composable fun PinScreen(
    navigator : NavController,
    args : PinScreenDestination,
    securityViewModel: SecurityViewModel,
    model : PinViewModel = pinViewModel(App.appModule.dataStoreRepository),
) {
    // The empty handler consumes back presses, so the screen can only be left through the success
    // path below.
    BackPressHandler{
    }

    val state = model.pinState.collectAsStateWithLifecycle()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val offset = remember{Animatable(0f)}
    // This cast throws if activityContext is not a MainActivity.
    val promptManager = (activityContext as MainActivity).promptManager
    // Null means no prompt result has arrived yet, and the effect keyed on this value treats that
    // as a cue to check for the prompt.
    val biometricResult by promptManager.promptResults.collectAsState(
        initial = null
    )
    val context = LocalContext.current
    // This reads biometricState once, at first composition, so later changes to it are not seen
    // here.
    val biometricState = remember{promptManager.biometricState}

    // The key never changes, so this runs once and keeps collecting events until the screen leaves
    // composition.
    LaunchedEffect(true) {
        if(biometricState !is BiometricPromptManager.BiometricResult.AuthenticationSet) {
            model.noBiometricFunction()
        }
        model.sharedFlow.collect{
            when(it){
                is PinViewModel.PinScreenEvents.PinSucess ->{
                    securityViewModel.onEvent(SecurityEvent.Authorize(true))
                    // The PIN screen is popped first, so when changePin is set the create-PIN
                    // screen is opened in its place rather than on top of it.
                    navigator.navigateUp()
                    if(args.changePin==true){
                        navigator.navigate(CreatePinScreenDestination(changePin = true).toRoute())
                    }
                }
                is PinViewModel.PinScreenEvents.PinFailed ->{
                    // The dots shake, then the 800 ms delay holds the collector before the entry
                    // is cleared, so the user sees the shake before the dots empty and later
                    // events wait.
                    animateText(offset,scope,view)
                    delay(800)
                    model.onEvent(PinKeyEvent.removeAll())
                }
                is PinViewModel.PinScreenEvents.ShowBiometric ->{
                    promptManager.showBiometricPrompt(
                        title = context.getString(R.string.finger_unlock),
                        description = null
                    )


                }
            }
        }
    }
    ComposableLifecycle { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            model.showBiometricandCheck()
        }
    }
    LaunchedEffect(biometricResult) {
        // A successful prompt is routed through the same onEvent path as keyboard presses.
        if(biometricResult == BiometricPromptManager.BiometricResult.AuthenticationSuccess){
            model.onEvent(PinKeyEvent.addAll())
        }
        if(biometricResult==null){
            model.showBiometricandCheck()
        }
    }

    Column(modifier = Modifier.background(Color.White)) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        contentAlignment = Alignment.Center) {

            Column(horizontalAlignment = Alignment.CenterHorizontally) { // INNER ROOT

                BlueHeaderText(text = stringResource(R.string.insert_pin), modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 0.dp),textAlign = TextAlign.Center)

                // One dot is drawn per entered character, and the dots shift sideways by the
                // Animatable value that animateText drives.
                PointBox(length = state.value.pin.toCharArray().size,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 50.dp)
                        .offset(x = offset.value.dp, 0.dp))
            }

        }

        SeparatorItem()
        Box(modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
            contentAlignment = Alignment.BottomEnd){
            // The biometric key shows only when both the enabled flag and the function flag in the
            // state are true.
            PinKeyboard(callback = {model.onEvent(it)},
                showDone = state.value.biometricEnabled && state.value.biometricFunctionEnabled,
                doneKey = stringResource(R.string.biometrics),
                doneKeyResource = ImageVector.vectorResource(R.drawable.face_id))
        }
    }
}

@Composable
fun BackPressHandler(
    backPressedDispatcher: OnBackPressedDispatcher? =
        LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher,
    onBackPressed: () -> Unit
) {
    // The callback object is made only once, so it calls the latest lambda through this state
    // instead of the one captured on first composition.
    val currentOnBackPressed by rememberUpdatedState(newValue = onBackPressed)

    val backCallback = remember {
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                currentOnBackPressed()
            }
        }
    }

    // If the dispatcher changes, the callback is removed from the old one and added to the new
    // one. With a null dispatcher nothing is registered.
    DisposableEffect(key1 = backPressedDispatcher) {
        backPressedDispatcher?.addCallback(backCallback)

        onDispose {
            backCallback.remove()
        }
    }
}
