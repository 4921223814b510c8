/*
 * Drives the screen that approves login requests with a time-based one-time code. Coroutines in
 * viewModelScope each write into one state flow: the user's name and email from the stored bearer
 * token, the TOTP secret from the data store, a polling loop that picks up pending login requests,
 * and a 100 ms ticker that renews the code every 30 second window. User actions arrive through
 * onEvent. One-off outcomes, such as an accepted or cancelled request, reach the UI through a
 * shared flow rather than the state. Each write copies the whole state, so an update replaces only
 * the fields it names.
 */
package cz.calvavex.app.ui.autentization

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
import kotlinx.coroutines.launch

class AutentizationScreenViewModel(
    val dataStoreRepository: DataStoreRepository,
    val authRepository: AuthRepository,
    val mainRepository: MainRepository
) : ViewModel() {

    private val _autentizationState = MutableStateFlow(AutentizationState())
    val autentizationState: StateFlow<AutentizationState> = _autentizationState.asStateFlow()

    /**
     * Tick count within the current 30 second TOTP window, from 0 to 299, which the UI can show as
     * a countdown.
     */
    private val _totpTimer = MutableStateFlow(0)
    val totpTimer: StateFlow<Int> = _totpTimer.asStateFlow()

    /**
     * Handle of the polling loop. fetchRequests cancels it before starting a new loop, so at most
     * one loop runs, and fetchStop cancels it.
     */
    var job : Job? = null


    /**
     * Has no replay, so an event emitted while nothing collects is dropped, and a late collector
     * does not receive earlier events.
     */
    private val _sharedFlow = MutableSharedFlow<ScreenEvents>()
    val sharedFlow: SharedFlow<ScreenEvents> = _sharedFlow.asSharedFlow()

    init {

        _autentizationState.value = AutentizationState(
            isLoading = false,
            userName = null,
            email = null,
            showBottomSheet = false,
            authorizationRequest = null,
            totpCode = null
        )


        // Hide the current request once it has been handled successfully elsewhere
        viewModelScope.launch {
            dataStoreRepository.lastSucessFullRequestChannelId.onEach {
                // The it != null check keeps a null id from matching a request that is absent or
                // has no channel id.
                if (it != null && it == _autentizationState.value.authorizationRequest?.channelId) {
                    _autentizationState.value = _autentizationState.value.copy(
                        showBottomSheet = false,
                        authorizationRequest = null
                    )
                }
            }.collect()
        }

        // Each of these launches its own coroutine, so they run at the same time. A code first
        // appears once fetchTotpSecret has read the secret, because before that the ticker finds
        // no secret.
        loadUserData()
        fetchTotpSecret()
        refreshTotp()
    }

    fun loadUserData() {
        viewModelScope.launch {
            val bearerToken = dataStoreRepository.bearerToken.first()
            if (bearerToken != null) {
                // Name and email come from the token's name and email claims, and a missing claim
                // leaves its field null. With no stored token both fields stay unchanged.
                val jwt = JWT(bearerToken)
                println(jwt.claims)
                _autentizationState.value =
                    _autentizationState.value.copy(
                        userName = jwt.getClaim("name").asString(),
                        email = jwt.getClaim("email").asString()
                    )
            }
        }
    }


    fun loginRequestConfirmation() {
        if (autentizationState.value.authorizationRequest != null){
            // The code is generated at the moment of confirmation instead of being read from
            // state, so it belongs to the current window. Null values fall back to empty strings.
            mainRepository.loginRequestConfirmation(
                channelId = autentizationState.value.authorizationRequest?.channelId ?: "",
                totpCode = genereateNewTotpCode() ?: "",
                userName = autentizationState.value.authorizationRequest?.username ?: "",
                ).onEach {
                    val isLoading = it is Resource.Loading
                    _autentizationState.value= _autentizationState.value.copy(
                        isLoading = isLoading
                    )

                    // Any result that is neither Loading nor Success counts as a failure.
                    if (isLoading) return@onEach

                    if (it is Resource.Success) {
                        // On success the notification is cleared and the request is dropped, but
                        // showBottomSheet is left unchanged here.
                        PushNotificationService.clearNotification()
                        _autentizationState.value = _autentizationState.value.copy(authorizationRequest = null)
                        _sharedFlow.emit(ScreenEvents.LoginRequestAccepted(true))
                    }else {
                        _sharedFlow.emit(ScreenEvents.LoginRequestAccepted(false))
                    }
                }.launchIn(viewModelScope)
        }

    }

    fun genereateNewTotpCode(): String? {

        // Returns null and leaves totpCode untouched until a secret has been loaded. Otherwise the
        // new code is both stored in the state and returned.
        val secret = autentizationState.value.totpSecret
        if (secret != null){
            val code = GoogleAuthenticator(secret.toByteArray()).generate()
            _autentizationState.value = _autentizationState.value.copy(totpCode = code)
            return code
        }
        return null
    }


    fun fetchStop () {
        job?.cancel()
    }

    // Polls for login requests every 5 seconds until cancelled
    fun fetchRequests () {

        job?.cancel()

        job = viewModelScope.launch {

            var isFirstPoll = true

            while (isActive){
                // collect suspends until this request flow completes, so each cycle lasts five
                // seconds plus the time the request takes.
                mainRepository.loginRequest().collect {
                    if (it is Resource.Success ) {
                        _autentizationState.value =
                            _autentizationState.value.copy(
                                authorizationRequest = it.data,
                                errorType = null
                            )

                        // Only a success on the first poll after a start opens the sheet. Later
                        // polls update the request quietly, so a sheet the user has closed stays
                        // closed.
                        if (isFirstPoll) {
                            viewModelScope.launch {
                                _autentizationState.value =
                                    _autentizationState.value.copy(showBottomSheet = true)
                            }
                        }
                    }

                    if (it is Resource.Error) {
                        // Only NotAllowed errors reach the state. Other errors are ignored and the
                        // next poll tries again.
                        if (it.errorType == ErrorType.NotAllowed){
                            _autentizationState.value =
                                _autentizationState.value.copy(errorType = it.errorType)
                        }

                    }
                }

                isFirstPoll=false
                delay(5000L)
            }


        }
    }


    fun fetchTotpSecret() {
        viewModelScope.launch {
            // If there is no totp info or no key, null is stored, and code generation then keeps
            // returning null.
            val totpSecret = dataStoreRepository.totpInfo.first()?.secretKey

            _autentizationState.value =
                _autentizationState.value.copy(totpSecret = totpSecret)

            genereateNewTotpCode()
        }
    }


    // Ticks every 100 ms and regenerates the TOTP code after 300 ticks
    fun refreshTotp() {
        viewModelScope.launch {
            // Starts where the clock stands in the current 30 second TOTP window, so the timer
            // wraps when the code changes.
            _totpTimer.value = (System.currentTimeMillis() / 100 % 300).toInt()
            // This loop ends only when viewModelScope is cancelled as the view model is cleared.
            while (true) {

                // 300 ticks of 100 ms make a 30 second period, so the timer runs 0..299 and a new
                // code is produced each time it wraps, back to the clock's place in the window.
                if (_totpTimer.value < 300) {
                    delay(100L)
                    _totpTimer.value++
                }

                if (_totpTimer.value >= 300) {
                    // Resyncs to the clock instead of resetting to 0. At 1,234,567 ms, for
                    // example, 12345 % 300 = 45, so the timer resumes at 45 and wraps again after
                    // 255 ticks.
                    _totpTimer.value = (System.currentTimeMillis() / 100 % 300).toInt()
                    genereateNewTotpCode()
                }

            }
        }
    }

    fun cancelRequest(channelId : String) {
        // The result goes out as a one-off event. On success the sheet and the request are cleared
        // after that event is emitted.
        mainRepository.cancelRequest(channelId = channelId).onEach {
            _autentizationState.value= _autentizationState.value.copy(
                isLoading = it is Resource.Loading
            )
            // Loading only toggles the spinner; CancelRequest(false) is emitted on failure.
            if (it is Resource.Loading) return@onEach
            if (it !is Resource.Success) {
                _sharedFlow.emit(ScreenEvents.CancelRequest(false))
                return@onEach
            }

            _sharedFlow.emit(ScreenEvents.CancelRequest(true))
            _autentizationState.value=
                _autentizationState.value.copy(
                    showBottomSheet = false,
                    authorizationRequest = null
                )

        }.launchIn(viewModelScope)
    }

    /**
     * Routes each UI action to its handler. Only ShowBottomSheet is handled here directly, by
     * setting the flag.
     */
    fun onEvent (event : AutentizationScreenEvent){
        when(event){
            is AutentizationScreenEvent.CancelRequest -> {
                cancelRequest(channelId = event.channelId)
            }
            is AutentizationScreenEvent.ShowBottomSheet -> {
                _autentizationState.value = _autentizationState.value.copy(showBottomSheet = event.show)
            }
            is AutentizationScreenEvent.LoginRequestConfirmation -> loginRequestConfirmation()

            is AutentizationScreenEvent.StartFetchRequest -> fetchRequests()
            is AutentizationScreenEvent.StopFetchRequest -> fetchStop()
        }
    }

    /**
     * One-off results for the UI, sent through sharedFlow. Each Boolean reports whether the
     * repository call succeeded.
     */
    sealed class ScreenEvents{
        data class CancelRequest(val isSucessfull : Boolean) : ScreenEvents()
        data class LoginRequestAccepted(val accepted : Boolean) : ScreenEvents()
        object ShowBottomSheet : ScreenEvents()
    }


}
