/*
 * Holds the authorization flag and the biometric setting for screens, exposed as read-only
 * StateFlows. On creation it subscribes to the repository's biometric flow and copies each emitted
 * value into securityState for as long as viewModelScope lives. The authorization flag changes
 * only through onEvent.
 */
package cz.calvavex.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.App
import cz.calvavex.app.data.DataStoreRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class SecurityViewModel(
    val dataStoreRepository: DataStoreRepository = App.appModule.dataStoreRepository,
) : ViewModel() {

    data class SecurityState(
        val isAuthorized: Boolean = false,
        val biometricEnabled: Boolean = false
    )

    private val _isAuthorized = MutableStateFlow(false)
    val isAuthorized: StateFlow<Boolean> = _isAuthorized.asStateFlow()

    private val _securityState = MutableStateFlow(SecurityState())
    val securityState: StateFlow<SecurityState> = _securityState.asStateFlow()

    init {
        loadBiometric()
    }

    /**
     * Each call starts another collector in viewModelScope, so calling it again after init adds a
     * second subscription that writes the same field.
     */
    fun loadBiometric() {
        dataStoreRepository.biometricAuth.onEach { isEnabled ->
            _securityState.value =
                _securityState.value.copy(biometricEnabled = isEnabled)
        }.launchIn(viewModelScope)
    }

    fun onEvent(event: SecurityEvent) {
        when (event) {
            is SecurityEvent.Authorize -> {
                _isAuthorized.value = event.isAuthorized
            }
        }
    }
}
