/*
 * Picks the startup route from stored data, holds the splash screen until that route and a
 * messaging token are ready, applies the stored language, and checks for app updates. The init
 * block starts all of this: the route combine completes firstScreenPicked, which loadInstanceId
 * waits on before clearing loading. Screen events and update snacks go out through replayed shared
 * flows. Denied permissions wait in a plain list that the UI drains through dismissDialog.
 */
package cz.calvavex.app.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import cz.calvavex.app.App
import cz.calvavex.app.data.DataStoreRepository
import cz.calvavex.app.ui.main.MainScreenDestination
import cz.calvavex.app.update.AppUpdateChecker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.tasks.await

class MainActivityViewModel : ViewModel() {
    val dataStoreRepository: DataStoreRepository = App.appModule.dataStoreRepository
    private val appUpdateChecker = AppUpdateChecker()

    /**
     * The splash stays up until a messaging token is fetched and the first screen is picked from
     * the stored data; if the await throws, loading never becomes false.
     */
    val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _mainActivitySharedFlow = MutableSharedFlow<MainActivityEvent?>(replay = 1)
    val mainActivitySharedFlow: SharedFlow<MainActivityEvent?> = _mainActivitySharedFlow.asSharedFlow()

    private val _showScreen = MutableStateFlow(LoginGraphDestination.toRouteName())
    val showScreen: StateFlow<String> = _showScreen.asStateFlow()
    /**
     * complete() only takes effect on its first call, so only the first route choice gates the
     * splash; later changes to the stored data update showScreen alone.
     */
    private val firstScreenPicked = CompletableDeferred<Unit>()

    val visiblePermissionDialogQueue = mutableListOf<String>()

    private val _snacks = MutableSharedFlow<SnackEvent>(replay = 1)
    val snacks: SharedFlow<SnackEvent> = _snacks.asSharedFlow()

    suspend fun loadInstanceId() {
        // A null token skips the block, so in that case loading also stays true.
        FirebaseMessaging.getInstance()
            .token
            .await()
            ?.let {
                firstScreenPicked.await()
                _loading.value = false
            }
    }


    fun onEvent(event: MainActivityEvent) {
        viewModelScope.launch {
            // Every emission reaches collectors, a repeat of an equal event too; the last one is
            // replayed to a screen that starts collecting later.
            _mainActivitySharedFlow.emit(event)
        }
    }

    fun dismissDialog() {
        visiblePermissionDialogQueue.removeAt(visiblePermissionDialogQueue.lastIndex)
    }

    fun onPermissionResult(
        permission: String,
        isGranted: Boolean,
    ) {
        if (!isGranted) {
            // Denied permissions go to the front and dismissDialog takes from the end, so the
            // first denied leaves first: deny A then B gives [B, A], and the first dismiss removes
            // A.
            visiblePermissionDialogQueue.add(0, permission)
        }
    }

    fun checkForAppUpdate() {
        viewModelScope.launch {
            // The check runs off the main thread, and a snack is emitted only when it returns
            // true; replay = 1 lets a collector that subscribes later still receive it.
            if (withContext(Dispatchers.IO) { appUpdateChecker.isUpdateAvailable() }) {
                _snacks.emit(SnackEvent.UpdateAvailableEvent)
            }
        }
    }

    init {
        checkForAppUpdate()

        viewModelScope.launch {
            loadInstanceId()
        }

        // Each stored language's key is read as a language tag, and the locale is set for the
        // whole app on every new value.
        dataStoreRepository.language.onEach {
            val appLocale: LocaleListCompat = LocaleListCompat.forLanguageTags(it.key)
            AppCompatDelegate.setApplicationLocales(appLocale)
        }.launchIn(viewModelScope)

        // combine runs only once all three flows have emitted. For example, with a stored TOTP
        // record, pin "1234" and the tutorial not completed, the route is the tutorial graph. A
        // missing record, or a pin that is null or "Unknown", always leads to login.
        combine(
            dataStoreRepository.totpInfo,
            dataStoreRepository.currentPin,
            dataStoreRepository.isTutorialCompleted,
        ) { totpInfoDto, pin, completed ->

            _showScreen.value = if (totpInfoDto == null || pin == null || pin == "Unknown") {
                LoginGraphDestination.toRouteName()
            } else
                if (!completed) {
                    TutorialGraphDestination.toRouteName()
                } else {
                    MainScreenDestination.toRouteName()
                }
            firstScreenPicked.complete(Unit)
        }.launchIn(viewModelScope)
    }

}
