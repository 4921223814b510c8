/*
 * Holds the login screen's state as flows that the UI collects: loading and failure flags, a
 * one-shot success event, the messaging token and the stored locale key. On creation it launches
 * one read of the stored language and one fetch of the messaging token. Web view events from the
 * UI flip the two flags. A LoginResult hands its url to the auth repository, whose Resource stream
 * drives the flags and emits the success event.
 */
package cz.calvavex.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import cz.calvavex.app.data.AuthRepository
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class LoginScreenViewModel(
    val authRepository: AuthRepository,
    val dataStoreRepository: DataStoreRepository,
) : ViewModel() {

    /**
     * Starts true, so the screen shows loading until a WebLoaded or failure event clears it.
     */
    val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()

    val _loadFailed = MutableStateFlow(false)
    val loadFailed = _loadFailed.asStateFlow()

    /**
     * Default replay of zero, so a success event emitted while nothing is collecting is not
     * delivered later.
     */
    private val _sharedFlow = MutableSharedFlow<ScreenEvents>()
    val sharedFlow = _sharedFlow.asSharedFlow()

    val _instanceId = MutableStateFlow<String?>(null)
    val instanceId = _instanceId.asStateFlow()

    val _locale = MutableStateFlow<String?>(null)
    val locale = _locale.asStateFlow()

    init {
        loadLanguage()
        loadInstanceId()
    }

    fun onEvent(event: LoginEvent){
        when(event){
            is LoginEvent.LoginResult -> {
                // Set before the repository emits anything, so loading shows at once.
                _loading.value = true
                login(event.url)
            }
            is LoginEvent.LoginResultFailed -> {
                _loading.value = false
                _loadFailed.value = true
            }
            is LoginEvent.NewWebviewRequest -> {
                _loading.value = true
                _loadFailed.value = false
            }
            is LoginEvent.WebLoaded -> {
                _loading.value = false
            }
        }
    }

    fun loadLanguage() {
        viewModelScope.launch {
            // first() takes a single stored value; a null language leaves _locale null.
            dataStoreRepository.language.first()?.let { _locale.value = it.key }
        }
    }

    fun loadInstanceId() {
        viewModelScope.launch {
            // await suspends until the token task completes, then publishes the token.
            _instanceId.value = FirebaseMessaging.getInstance().token.await()
        }
    }

    fun login(url: String) {
        // Each call starts another collection in viewModelScope, which ends when the ViewModel is
        // cleared.
        authRepository.login(url).onEach {resource ->
            when(resource){
                is Resource.Loading -> {
                    _loading.value = true
                }

                is Resource.Error -> {
                    _loadFailed.value = true
                    _loading.value = false
                }

                else -> {
                    _sharedFlow.emit(ScreenEvents.SucessfullyLogged())
                    _loadFailed.value = false
                    _loading.value = false
                }
            }
        }.launchIn(viewModelScope)
    }


    sealed class ScreenEvents{
        class SucessfullyLogged(): ScreenEvents()
    }
}
