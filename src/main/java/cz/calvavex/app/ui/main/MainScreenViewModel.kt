/*
 * Holds the main screen's state: a pending login request, the user's name and email, and a
 * rotating TOTP code. On creation it reads the bearer token and the stored TOTP secret from
 * DataStoreRepository. It also starts a 100 ms ticker that counts through each 30 second window
 * and makes a new code at each wrap, and it watches for requests handled elsewhere. Polling for
 * login requests runs only between the StartFetchRequest and StopFetchRequest events, in the
 * coroutine held in job. Confirming or cancelling a request goes through MainRepository, sets
 * isLoading in mainState and reports the outcome on sharedFlow.
 */
package cz.calvavex.app.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.auth0.android.jwt.JWT

import cz.calvavex.app.PushNotificationService
import cz.calvavex.app.data.AuthRepository
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.data.MainRepository
import cz.calvavex.app.utils.ErrorType
import cz.calvavex.app.utils.Resource

import dev.turingcomplete.kotlinonetimepassword.GoogleAuthenticator

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class MainScreenViewModel(val dataStoreRepository: DataStoreRepository, val authRepository: AuthRepository, val mainRepository: MainRepository) : ViewModel() {
    private val _mainState: MutableStateFlow<MainState> = MutableStateFlow(MainState())
    val mainState: StateFlow<MainState> = _mainState.asStateFlow()
    /**
     * The running poll coroutine; fetchRequests cancels it before launching a new one, so repeated
     * start events do not stack poll loops, and fetchStop cancels it.
     */
    var job: Job? = null
    /**
     * Tenths of a second into the current 30 second window, from 0 to 300; for example, 12.3 s
     * into a window it holds 123.
     */
    private val _totpTimer = MutableStateFlow(0)
    val totpTimer: StateFlow<Int> = _totpTimer.asStateFlow()
    /**
     * Created with no replay and no buffer, so an event emitted while nothing collects is dropped,
     * and emit waits until the current collectors have taken it.
     */
    private val _sharedFlow = MutableSharedFlow<ScreenEvents>()
    val sharedFlow: SharedFlow<ScreenEvents> = _sharedFlow.asSharedFlow()

    init {
        // Fields not passed here, such as totpSecret and connectionError, keep MainState's
        // defaults.
        _mainState.value = MainState(isLoading = false, username = null, email = null, showBottomSheet = false, authorizationRequest = null, totpCode = null)
        viewModelScope.launch {
            // Hides the current request once it has been handled successfully elsewhere.
            dataStoreRepository.lastSucessFullRequestChannelId.onEach { channelId ->
                if (channelId != null) {
                    // Only a matching channel id clears the request; a success for another channel
                    // leaves the shown request in place.
                    if (channelId == _mainState.value.authorizationRequest?.channelId) {
                        _mainState.value = _mainState.value.copy(showBottomSheet = false, authorizationRequest = null)
                    }
                }
            }.collect()
        }
        loadUserData()
        fetchTotpSecret()
        // fetchTotpSecret has only launched its coroutine here, so totpSecret is usually still
        // null and this call returns null without setting a code; fetchTotpSecret then sets the
        // first code once the secret is loaded.
        genereateNewTotpCode()
        refreshTotp()
    }

    fun loadUserData() {
        viewModelScope.launch {
            // Reads the token once; with no stored token, username and email stay null, and a
            // claim missing from the JWT gives null for that field.
            dataStoreRepository.bearerToken.first()?.let {
                val jwt = JWT(it)
                println(jwt.claims)
                _mainState.value = _mainState.value.copy(username = jwt.getClaim("name").asString(), email = jwt.getClaim("email").asString())
            }
        }
    }

    fun loginRequestConfirmation() {
        if (mainState.value.authorizationRequest != null)
            // Sends the request's channel id and user name with a freshly generated code, which
            // also updates totpCode; a missing value is sent as an empty string. On success the
            // notification and the request are cleared before LoginRequestAccepted(true) is
            // emitted, and any other non-loading result emits false.
            mainRepository.loginRequestConfirmation(channelId = mainState.value.authorizationRequest?.channelId ?: "", totpCode = genereateNewTotpCode() ?: "", userName = mainState.value.authorizationRequest?.username ?: "").onEach { resource ->
                _mainState.value = _mainState.value.copy(isLoading = resource is Resource.Loading)
                if (resource !is Resource.Loading) {
                    if (resource is Resource.Success) {
                        PushNotificationService.clearNotification()
                        _mainState.value = _mainState.value.copy(authorizationRequest = null)
                        _sharedFlow.emit(ScreenEvents.LoginRequestAccepted(true))
                    } else {
                        _sharedFlow.emit(ScreenEvents.LoginRequestAccepted(false))
                    }
                }
            }.launchIn(viewModelScope)
    }

    /**
     * Builds a code from the stored secret's bytes for the current time, stores it as totpCode and
     * returns it; while no secret is loaded it returns null and leaves totpCode unchanged.
     */
    fun genereateNewTotpCode(): String? {
        mainState.value.totpSecret?.let {
            val authenticator = GoogleAuthenticator(it.toByteArray())
            val tmpTotpCode = authenticator.generate()
            _mainState.value = _mainState.value.copy(totpCode = tmpTotpCode)
            return tmpTotpCode
        }
        return null
    }

    fun fetchStop() {
        job?.cancel()
    }

    fun fetchRequests() {
        job?.cancel()
        job = viewModelScope.launch {
            var first: Boolean = true
            // Each pass collects one loginRequest flow to its end, then waits 5 s; cancelling the
            // job stops the loop during collection, the delay or the isActive check.
            while (isActive) {
                mainRepository.loginRequest().collect { result ->
                    if (result is Resource.Success) {
                        _mainState.value = _mainState.value.copy(authorizationRequest = result.data, connectionError = null)
                        // Only successes from the first pass open the bottom sheet; later polls
                        // refresh the request without reopening a sheet the user closed.
                        if (first) {
                            viewModelScope.launch {
                                _mainState.value = _mainState.value.copy(showBottomSheet = true)
                            }
                        }

                    }
                    // Only NotAllowed errors are recorded; other errors leave connectionError and
                    // the last request as they were.
                    if (result is Resource.Error && result.errorType == ErrorType.NotAllowed) {
                        _mainState.value = _mainState.value.copy(connectionError = result.errorType)
                    }
                }
                first = false
                delay(5000)
            }
        }
    }

    fun fetchTotpSecret() {
        viewModelScope.launch {
            // If no TOTP info is stored, totpSecret becomes null and the following call generates
            // no code.
            _mainState.value = _mainState.value.copy(totpSecret = dataStoreRepository.totpInfo.first()?.secretKey)
            genereateNewTotpCode()
        }
    }


    fun refreshTotp() {
        viewModelScope.launch {
            // Starts where the clock stands in the current 30 second TOTP window.
            _totpTimer.value = (System.currentTimeMillis() / 100 % 300).toInt()
            while (true) {
                // For example, starting at 297 the timer ticks to 298, 299 and 300, then the next
                // check resets it and regenerates the code.
                if (_totpTimer.value < 300) {
                    delay(100)
                    _totpTimer.value += 1
                }
                if (_totpTimer.value >= 300) {
                    // Set back to the clock's place in the window, so the wrap stays aligned to
                    // the TOTP time steps.
                    _totpTimer.value = (System.currentTimeMillis() / 100 % 300).toInt()
                    genereateNewTotpCode()
                }
            }
        }
    }

    /**
     * On success, CancelRequest(true) is emitted before the request is cleared from state; any
     * non-loading, non-success result emits CancelRequest(false) and keeps the request.
     */
    fun cancelRequest(channelId: String) {
        mainRepository.cancelRequest(channelId).onEach { result ->
            _mainState.value = _mainState.value.copy(isLoading = result is Resource.Loading)
            if (result is Resource.Success) {
                _sharedFlow.emit(ScreenEvents.CancelRequest(true))
                _mainState.value = _mainState.value.copy(showBottomSheet = false, authorizationRequest = null)
            } else if (result !is Resource.Loading) {
                _sharedFlow.emit(ScreenEvents.CancelRequest(false))
            }
        }.launchIn(viewModelScope)
    }

    fun onEvent(event: MainScreenEvent) {
        when (event) {
            is MainScreenEvent.LoginRequestConfirmation -> {
                loginRequestConfirmation()
            }
            is MainScreenEvent.ShowBottomSheet -> {
                // Only toggles the sheet; authorizationRequest stays set, so the request can be
                // shown again.
                _mainState.value = _mainState.value.copy(showBottomSheet = event.show)
            }
            is MainScreenEvent.CancelRequest -> {
                cancelRequest(channelId = event.channelId)
            }
            is MainScreenEvent.StartFetchRequest -> {
                fetchRequests()
            }
            is MainScreenEvent.StopFetchRequest -> {
                fetchStop()
            }
        }
    }

    /**
     * One-off outcomes sent on sharedFlow; in LoginRequestAccepted and CancelRequest the Boolean
     * is true only when the repository call ended in Success.
     */
    sealed class ScreenEvents {
        object ShowBottomSheet: ScreenEvents()
        data class LoginRequestAccepted(val accepted: Boolean): ScreenEvents()
        data class CancelRequest(val isSucessfull: Boolean): ScreenEvents()
    }


}
