/*
 * Immutable UI state: stored biometric flag and latest prompt result, null until set.
 */
package cz.calvavex.app.ui.biometric

import cz.calvavex.app.utils.BiometricPromptManager

data class BiometricState(
    val biometricEnabled: Boolean = false,
    val biometricResult: BiometricPromptManager.BiometricResult? = null
)
