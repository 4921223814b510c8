/*
 * Holds the entered PIN and two biometric flags, both of which default to true.
 */
package cz.calvavex.app.ui.pin

data class PinState(
    val pin: String = "",
    val biometricEnabled: Boolean = true,
    val biometricFunctionEnabled: Boolean = true,
)
