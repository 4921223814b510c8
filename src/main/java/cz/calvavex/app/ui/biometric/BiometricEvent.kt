/*
 * Three argument-free events, each handled by its own branch in BiometricViewModel.onEvent.
 */
package cz.calvavex.app.ui.biometric

sealed class BiometricEvent {
    data object ActivateBiometric: BiometricEvent()
    data object Resume: BiometricEvent()
    data object GoToNextScreen: BiometricEvent()
}
