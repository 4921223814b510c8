/*
 * Keeps the biometric screen's state in one StateFlow, updated only through copy so each field
 * changes independently. At creation it starts mirroring the stored biometric flag and reads a
 * result from a new prompt manager built on the current activity; Resume repeats that read. The
 * other two events only write flags to the repository. activityContext must be a MainActivity when
 * the view model is built and on each Resume.
 */
package cz.calvavex.app.ui.biometric

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.ui.MainActivity
import cz.calvavex.app.ui.activityContext
import cz.calvavex.app.utils.BiometricPromptManager
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class BiometricViewModel(
    val dataStoreRepository: DataStoreRepository
): ViewModel() {

    private val _biometricState: MutableStateFlow<BiometricState> = MutableStateFlow(BiometricState())
    val biometricState: StateFlow<BiometricState> = _biometricState.asStateFlow()

    init {
        loadBiometric()

        // The cast fails if activityContext is null or another type, so construction needs a live
        // MainActivity.
        val activity = activityContext as MainActivity
        val promptManager = BiometricPromptManager(activity)
        val biometricResult = promptManager.biometricState

        // copy leaves biometricEnabled as the collector set it.
        _biometricState.value = _biometricState.value.copy(
            biometricResult = biometricResult
        )
    }

    /**
     * Each call launches another collector, so calling it again after init doubles the updates;
     * collection stops when viewModelScope is cancelled.
     */
    fun loadBiometric() {
        dataStoreRepository.biometricAuth
            .onEach { value ->
                _biometricState.value = _biometricState.value.copy(
                    biometricEnabled = value
                )
            }.launchIn(viewModelScope)
    }

    fun onEvent(event: BiometricEvent) {
        when (event) {
            is BiometricEvent.ActivateBiometric -> {
                // NonCancellable: the screen leaves the tutorial right away, and the write must
                // not be cancelled with this view model.
                viewModelScope.launch(NonCancellable) {
                    dataStoreRepository.saveBiometricAuth(true)
                }
            }

            BiometricEvent.Resume -> {
                // A new manager is made on every Resume, so the result comes from that fresh
                // instance rather than one kept between calls.
                val activity = activityContext as MainActivity
                val promptManager = BiometricPromptManager(activity)
                val biometricResult = promptManager.biometricState

                _biometricState.value = _biometricState.value.copy(
                    biometricResult = biometricResult
                )
            }
            BiometricEvent.GoToNextScreen -> {
                // Marks the tutorial done; the write outlives this view model just like
                // ActivateBiometric's.
                viewModelScope.launch(NonCancellable) {
                    dataStoreRepository.saveTutorialCompleted(true)
                }
            }
        }
    }
}
