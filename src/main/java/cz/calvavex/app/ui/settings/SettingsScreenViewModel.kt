package cz.calvavex.app.ui.settings

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.auth0.android.jwt.JWT
import cz.calvavex.app.appContext
import cz.calvavex.app.data.AuthRepository
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Collects each stored preference for the ViewModel's lifetime and merges them into one
 * SettingsState. The notification flag is read from the system instead.
 */
class SettingsScreenViewModel(
    val dataStoreRepository: DataStoreRepository,
    val authRepository: AuthRepository,
) : ViewModel() {

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _settingsState = MutableStateFlow(SettingsState())
    val settingsState: StateFlow<SettingsState> = _settingsState.asStateFlow()

    /**
     * No replay: a failed logout is reported to the screen that is collecting at that moment.
     */
    private val _sharedFlow = MutableSharedFlow<ScreenEvents>()
    val sharedFlow: SharedFlow<ScreenEvents> = _sharedFlow.asSharedFlow()

    init {
        // Name and e-mail are the claims of the stored token; a token that cannot be decoded
        // leaves them empty.
        dataStoreRepository.bearerToken.onEach { token ->
            val jwt = token?.let { runCatching { JWT(it) }.getOrNull() }
            // Each collector copies the current state, so only its own fields change and the
            // fields written by the other collectors are kept.
            _settingsState.value = _settingsState.value.copy(
                userName = jwt?.getClaim("name")?.asString(),
                email = jwt?.getClaim("email")?.asString()
            )
        }.launchIn(viewModelScope)

        dataStoreRepository.language.onEach { language ->
            _settingsState.value = _settingsState.value.copy(language = language)
        }.launchIn(viewModelScope)

        dataStoreRepository.biometricAuth.onEach { enabled ->
            _settingsState.value = _settingsState.value.copy(biometricEnabled = enabled)
        }.launchIn(viewModelScope)

        // With no stored TOTP info, the scratch codes become null.
        dataStoreRepository.totpInfo.onEach { totpInfo ->
            _settingsState.value = _settingsState.value.copy(scratchCodes = totpInfo?.scratchCodes)
        }.launchIn(viewModelScope)

        // Read once here so the first state shows the system's setting instead of the false
        // default.
        notificationGranted()
    }

    /**
     * Reads again whether the system lets the app post notifications; the user changes this in
     * the system settings, outside the app.
     */
    fun notificationGranted() {
        _settingsState.value = _settingsState.value.copy(
            notificationGranted = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        )
    }

    fun onEvent(event: SettingsEvent) {
        when (event) {
            is SettingsEvent.EnableBiometric -> viewModelScope.launch {
                dataStoreRepository.saveBiometricAuth(event.enable)
            }

            // MainActivityViewModel applies the stored language as the app's locale.
            is SettingsEvent.LanguageChange -> viewModelScope.launch {
                dataStoreRepository.saveLanguage(event.newLanguage)
            }

            is SettingsEvent.DeleteAllData -> logout()
        }
    }

    /**
     * Signs out at the server; only when that succeeds is every stored value cleared, which sends
     * the app back to the login screen.
     */
    private fun logout() {
        authRepository.logout().onEach { resource ->
            when (resource) {
                is Resource.Loading -> _loading.value = true
                is Resource.Success -> {
                    // Stored data is cleared before the loading flag drops.
                    dataStoreRepository.cleanAll()
                    _loading.value = false
                }
                is Resource.Error -> {
                    _loading.value = false
                    // emit suspends inside onEach until the current collectors have taken the
                    // event. With none collecting, it returns at once.
                    _sharedFlow.emit(ScreenEvents.LogoutFailed())
                }
            }
        }.launchIn(viewModelScope)
    }

    /**
     * LogoutFailed is a class, not an object, so every failure is a new instance that never equals
     * an earlier one.
     */
    sealed class ScreenEvents {
        class LogoutFailed : ScreenEvents()
    }
}
