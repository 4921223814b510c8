/*
 * Drives a four-digit PIN entry screen. Keypad events reach onEvent, which edits the entered
 * digits in pinState and compares them with the stored PIN mirrored from the repository. Results
 * go out as one-shot events on sharedFlow for the screen to collect. Both repository flows are
 * collected from init for the view model's lifetime, so savedPin stays null until the first stored
 * value arrives, and no entry can match before then.
 */
package cz.calvavex.app.ui.pin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.data.DataStoreRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class PinViewModel(val dataStoreRepository: DataStoreRepository) : ViewModel() {


    private val _pinState = MutableStateFlow(PinState())
    val pinState: StateFlow<PinState> = _pinState.asStateFlow()
    private val _savedPin = MutableStateFlow<String?>(null)
    val savedPin: StateFlow<String?> = _savedPin.asStateFlow()

    /**
     * With no replay or buffer, an event emitted while nothing is collecting is dropped rather
     * than delivered later.
     */
    private val _sharedFlow = MutableSharedFlow<PinScreenEvents>()
    val sharedFlow: SharedFlow<PinScreenEvents> = _sharedFlow.asSharedFlow()

    init {
        dataStoreRepository.biometricAuth.onEach { biometricEnabled ->
            _pinState.value = _pinState.value.copy(biometricEnabled = biometricEnabled)
        }.launchIn(viewModelScope)

        dataStoreRepository.currentPin.onEach {
            _savedPin.value = it
        }.launchIn(viewModelScope)
    }

    sealed class PinScreenEvents {
        class PinSucess : PinScreenEvents()
        class PinFailed : PinScreenEvents()
        class ShowBiometric : PinScreenEvents()
    }

    fun onEvent(event: PinKeyEvent) {
        viewModelScope.launch {
            when (event) {
                is PinKeyEvent.add -> {
                    // lastIndex is length minus one, so "123" (lastIndex 2) grows to four digits,
                    // while "1234" (lastIndex 3) ignores the key.
                    if (_pinState.value.pin.lastIndex < 3) {
                        _pinState.value = _pinState.value.copy(pin = _pinState.value.pin + event.key)
                    }
                    // This check runs even when the append was skipped, so another key on a full,
                    // wrong entry emits PinFailed again.
                    if (_pinState.value.pin == _savedPin.value) {
                        _sharedFlow.emit(PinScreenEvents.PinSucess())
                    } else if (_pinState.value.pin.length == 4)
                        _sharedFlow.emit(PinScreenEvents.PinFailed())
                }
                is PinKeyEvent.remove -> {
                    if (_pinState.value.pin.length > 0)
                        // Removing the range from lastIndex to lastIndex + 1 drops only the final
                        // digit, so "123" becomes "12".
                        _pinState.value =
                            _pinState.value.copy(pin = _pinState.value.pin.removeRange(
                                _pinState.value.pin.lastIndex,
                                _pinState.value.pin.lastIndex + 1))
                }
                is PinKeyEvent.removeAll -> {
                    _pinState.value = _pinState.value.copy(pin = "")
                }
                is PinKeyEvent.next -> {
                    showBiometricandCheck()
                }
                is PinKeyEvent.addAll -> {
                    // Fills in the stored PIN, or an empty string if none is stored, and reports
                    // success without any comparison.
                    _pinState.value = _pinState.value.copy(pin = _savedPin.value ?: "")
                    _sharedFlow.emit(PinScreenEvents.PinSucess())
                }
            }
        }
    }

    /**
     * Clears only biometricFunctionEnabled and leaves biometricEnabled, which the repository flow
     * keeps setting, as it is.
     */
    fun noBiometricFunction() {
        _pinState.value =
            _pinState.value.copy(biometricFunctionEnabled = false)
    }

    fun showBiometricandCheck() {
        viewModelScope.launch {
            // Reads the stored setting itself, so the prompt cannot open on PinState's default
            // before the repository's first value has arrived.
            if (dataStoreRepository.biometricAuth.first()) {
                _sharedFlow.emit(PinScreenEvents.ShowBiometric())
            }
        }
    }

}
