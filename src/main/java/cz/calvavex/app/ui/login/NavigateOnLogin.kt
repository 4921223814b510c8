/*
 * Turns login screen events into navigation: a successful login opens the create-PIN screen.
 */
package cz.calvavex.app.ui.login

import androidx.navigation.NavController

import cz.calvavex.app.ui.createPin.CreatePinScreenDestination

import kotlinx.coroutines.flow.FlowCollector

class NavigateOnLogin(private val navigator: NavController) :
    FlowCollector<LoginScreenViewModel.ScreenEvents> {

    /**
     * The when has no else branch, so it compiles only while every ScreenEvents subtype is
     * handled.
     */
    override suspend fun emit(event: LoginScreenViewModel.ScreenEvents) = when (event) {
        is LoginScreenViewModel.ScreenEvents.SucessfullyLogged -> {
            navigator.navigate(CreatePinScreenDestination().toRoute())
            Unit
        }
    }
}
