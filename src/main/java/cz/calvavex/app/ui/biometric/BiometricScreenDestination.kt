/*
 * Serializable navigation destination with no arguments, used for the biometric screen.
 */
package cz.calvavex.app.ui.biometric

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
data object BiometricScreenDestination: Destination
