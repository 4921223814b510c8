/*
 * Drives a two-step PIN entry. Keypad events fill pin1 on the first screen and pin2 on the second,
 * and each change publishes a new CreatePinState through pinState. When pin2 equals pin1, the PIN
 * is stored through the DataStoreRepository and a NextScreen event follows on sharedFlow. A
 * four-character pin2 that differs from pin1 emits ShakePin instead. savedPin separately mirrors
 * the PIN held by the repository.
 */
package cz.calvavex.app.ui.createPin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.ui.pin.PinKeyEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class CreatePinViewModel(val dataStoreRepository: DataStoreRepository) : ViewModel() {
    /**
     * Updates always assign a modified copy. Mutating the current instance and reassigning it
     * would give StateFlow the same object, so it would skip the emission.
     */
    private val _pinState = MutableStateFlow(CreatePinState())
    val pinState: StateFlow<CreatePinState> = _pinState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is dropped.
     */
    private val _sharedFlow = MutableSharedFlow<CreatePinScreenEvents>()
    val sharedFlow: SharedFlow<CreatePinScreenEvents> = _sharedFlow.asSharedFlow()

    private val _savedPin = MutableStateFlow<String?>(null)
    val savedPin: StateFlow<String?> = _savedPin.asStateFlow()

    init {
        // Collection runs in viewModelScope, so savedPin stops following the repository once the
        // ViewModel is cleared.
        dataStoreRepository.currentPin.onEach { pin ->
            _savedPin.value = pin
        }.launchIn(viewModelScope)
    }

    fun onEvent(event: PinKeyEvent) {
        if (pinState.value.isFirstScreen) {
            when (event) {
                is PinKeyEvent.add -> {
                    // lastIndex is the length minus one, or -1 when empty, so keys are taken until
                    // pin1 holds four characters.
                    if (pinState.value.pin1.lastIndex < 3) {
                        _pinState.value = _pinState.value.copy().apply {
                            pin1 += event.key
                        }
                    }
                }
                is PinKeyEvent.remove -> {
                    if (pinState.value.pin1.isNullOrBlank().not()) {
                        _pinState.value = _pinState.value.copy().apply {
                            // Drops only the last character, so "123" becomes "12".
                            pin1 = pin1.removeRange(pin1.lastIndex, pin1.lastIndex + 1)
                        }
                    }
                }
                is PinKeyEvent.next -> {
                    // pin1 keeps whatever length it has, and pin2 is later compared against it as
                    // is.
                    _pinState.value = _pinState.value.copy().apply {
                        isFirstScreen = false
                    }
                }
                else -> Unit
            }
        } else {
            when (event) {
                is PinKeyEvent.add -> {
                    if (pinState.value.pin2.lastIndex < 3) {
                        _pinState.value = _pinState.value.copy().apply {
                            pin2 += event.key
                        }
                    } else {
                        // A full pin2 takes no more keys, so nothing is checked or saved again.
                        return
                    }
                    // The check runs after every added key, so the save fires as soon as pin2
                    // equals pin1. A fourth mismatching key triggers a shake and leaves pin2 as it is.
                    if (pinState.value.pin2 == pinState.value.pin1) {
                        // With pin1 "1234", the keys 1, 2, 3, 4 save on the fourth key, while 1,
                        // 2, 3, 5 end in a shake.
                        savePin()
                    } else if (pinState.value.pin2.length == 4) {
                        viewModelScope.launch {
                            _sharedFlow.emit(CreatePinScreenEvents.ShakePin())
                        }
                    }
                }
                is PinKeyEvent.remove -> {
                    if (pinState.value.pin2.isNullOrBlank().not()) {
                        _pinState.value = _pinState.value.copy().apply {
                            pin2 = pin2.removeRange(pin2.lastIndex, pin2.lastIndex + 1)
                        }
                    }
                }
                is PinKeyEvent.removeAll -> {
                    // Replaces the whole state with a fresh CreatePinState, so pin1 and the
                    // isFirstScreen value are discarded along with pin2.
                    _pinState.value = CreatePinState()
                }
                is PinKeyEvent.next -> {}
                else -> Unit
            }
        }
    }

    fun savePin() {
        viewModelScope.launch {
            // NextScreen is emitted in the same coroutine only after this call returns, so
            // collectors move on after the write.
            dataStoreRepository.savePin(pinState.value.pin2)
            _sharedFlow.emit(CreatePinScreenEvents.NextScreen())
        }
    }

    sealed class CreatePinScreenEvents {
        class NextScreen : CreatePinScreenEvents()
        class ShakePin : CreatePinScreenEvents()
    }
}
