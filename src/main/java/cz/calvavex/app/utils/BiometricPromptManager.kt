package cz.calvavex.app.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import cz.calvavex.app.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Asks the device whether biometric sign-in can be used and shows the system biometric prompt;
 * the outcome of each prompt arrives on promptResults.
 */
class BiometricPromptManager(
    private val activity: AppCompatActivity
) {
    /**
     * Buffered so trySend from the prompt callbacks keeps results that arrive while nothing is
     * collecting. receiveAsFlow hands each result to one collector only.
     */
    private val resultChannel = Channel<BiometricResult>(Channel.BUFFERED)
    val promptResults = resultChannel.receiveAsFlow()

    /**
     * What the device offers right now: AuthenticationSet when a biometric is enrolled and usable.
     */
    val biometricState: BiometricResult
        get() = when (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS)) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricResult.AuthenticationSet
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricResult.HardwareUnavailable
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricResult.AuthenticationNotSet
            else -> BiometricResult.FeatureUnavailable
        }

    /**
     * Shows the prompt when the device can authenticate; otherwise reports why it cannot.
     */
    fun showBiometricPrompt(title: String, description: String?) {
        val state = biometricState
        if (state !is BiometricResult.AuthenticationSet) {
            // Reports the reason as a result instead of showing a prompt that could not succeed.
            resultChannel.trySend(state)
            return
        }

        // A negative button text is required whenever device credentials are not allowed, as with
        // BIOMETRIC_WEAK alone.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setDescription(description)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .setNegativeButtonText(activity.getString(R.string.cancel))
            .build()

        // A new prompt for each call. Every outcome is sent on resultChannel.
        val prompt = BiometricPrompt(
            activity,
            object : BiometricPrompt.AuthenticationCallback() {
                // Errors include the user cancelling. errString is the system's message.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    resultChannel.trySend(BiometricResult.AuthenticationError(errString.toString()))
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    resultChannel.trySend(BiometricResult.AuthenticationSuccess)
                }

                // A rejected attempt. The prompt stays open, so further results can follow.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    resultChannel.trySend(BiometricResult.AuthenticationFailed)
                }
            }
        )
        prompt.authenticate(promptInfo)
    }

    sealed interface BiometricResult {
        /** The device has no biometric sensor or cannot use it for this app. */
        data object FeatureUnavailable : BiometricResult
        /** The sensor is there but busy or unavailable at the moment. */
        data object HardwareUnavailable : BiometricResult
        /** The device supports biometrics but none is enrolled. */
        data object AuthenticationNotSet : BiometricResult
        /** A biometric is enrolled and can be used. */
        data object AuthenticationSet : BiometricResult
        /**
         * Outcomes of a shown prompt, as distinct from the availability states above.
         */
        data object AuthenticationSuccess : BiometricResult
        data object AuthenticationFailed : BiometricResult
        data class AuthenticationError(val error: String) : BiometricResult
    }

    private companion object {
        /**
         * BIOMETRIC_WEAK also accepts strong sensors, so any enrolled Class 2 or Class 3 biometric
         * counts.
         */
        const val AUTHENTICATORS = BIOMETRIC_WEAK
    }
}
