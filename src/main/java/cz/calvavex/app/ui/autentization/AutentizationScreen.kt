/*
 * Renders the authentication tab only once rememberAuthorizationGuard reports the user authorized;
 * until then it returns early while the guard opens the PIN screen. Screen state and a TOTP tick
 * counter come from the view model, and every user action goes back to it through onEvent. Three
 * effects drive it: the resume effect starts and stops polling, activity events restart it, and
 * the model's one-off events raise toasts or reopen the bottom sheet. A NotAllowed error replaces
 * the request card with a notice, even when a request is pending.
 */
package cz.calvavex.app.ui.autentization

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import cz.calvavex.app.App
import cz.calvavex.app.R
import cz.calvavex.app.di.autentizationScreenViewModel
import cz.calvavex.app.ui.MainActivityEvent
import cz.calvavex.app.ui.MainActivityViewModel
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.composables.LodingItem
import cz.calvavex.app.ui.composables.NoRequestCardItem
import cz.calvavex.app.ui.composables.RequestCardItem
import cz.calvavex.app.ui.composables.TOTPCodeCardItem
import cz.calvavex.app.ui.composables.UserCardItem
import cz.calvavex.app.ui.composables.rememberAuthorizationGuard
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK
import cz.calvavex.app.ui.totpCodes.TOTPCodesScreenDestination
import cz.calvavex.app.utils.ErrorType

/**
 * The authentication tab: the user, the current TOTP code and the pending login request, polled
 * while the tab is shown and the app is in the foreground.
 */
@Composable
fun AutentizationScreen(
    navigator: NavController,
    securityViewModel: SecurityViewModel,
    mainActivityViewModel: MainActivityViewModel,
    model: AutentizationScreenViewModel = autentizationScreenViewModel(
        App.appModule.dataStoreRepository,
        App.appModule.authRepository,
        App.appModule.mainRepository
    ),
) {
    val context = LocalContext.current
    // Unauthorized users are sent to the PIN screen, and this composable recomposes once
    // authorization is restored.
    val isAuthorized = rememberAuthorizationGuard(navigator, securityViewModel)
    // Because it returns before the effects below, no polling or event collection runs while
    // unauthorized.
    if (!isAuthorized) return

    val state by model.autentizationState.collectAsStateWithLifecycle()
    // A tick count that the code card turns into a fraction by dividing by 300.
    val totpTimer by model.totpTimer.collectAsStateWithLifecycle()

    // Polls while the tab is composed and the app resumed; leaving the tab or pausing stops it.
    LifecycleResumeEffect(model) {
        model.onEvent(AutentizationScreenEvent.StartFetchRequest)
        onPauseOrDispose { model.onEvent(AutentizationScreenEvent.StopFetchRequest) }
    }

    // A push about a new request restarts polling, so the request is fetched at once.
    LaunchedEffect(mainActivityViewModel) {
        // collect never completes, so this effect listens until it leaves the composition or the
        // view model instance changes.
        mainActivityViewModel.mainActivitySharedFlow.collect { event ->
            if (event is MainActivityEvent.NewAuthorizationEvent) {
                model.onEvent(AutentizationScreenEvent.StartFetchRequest)
            }
        }
    }

    // One-off results from the model, each handled once as it arrives.
    LaunchedEffect(model) {
        model.sharedFlow.collect { event ->
            when (event) {
                is AutentizationScreenViewModel.ScreenEvents.LoginRequestAccepted -> {
                    // Only a successful confirmation closes the sheet; after a failure it stays
                    // open and only the toast shows.
                    if (event.accepted) model.onEvent(AutentizationScreenEvent.ShowBottomSheet(false))
                    val text = if (event.accepted) R.string.login_sucessfull_text else R.string.login_fail_text
                    Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show()
                }
                is AutentizationScreenViewModel.ScreenEvents.CancelRequest -> {
                    // The toast text depends on whether the cancel call succeeded.
                    val text = if (event.isSucessfull) R.string.request_successfully_cancelled_text else R.string.request_fail_cancelled_text
                    Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show()
                }
                is AutentizationScreenViewModel.ScreenEvents.ShowBottomSheet -> {
                    // The model's request is routed back through onEvent as ShowBottomSheet(true),
                    // so the sheet state changes in the model.
                    model.onEvent(AutentizationScreenEvent.ShowBottomSheet(true))
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(grayUk.copy(alpha = 0.12f))
            .padding(16.dp),
    ) {
        // weight(1f) gives the scrolling part whatever height is left after the spacer and button,
        // keeping the button at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            UserCardItem(state.userName, state.email, Modifier.fillMaxWidth())
            Spacer(Modifier.height(16.dp))
            // 300 ticks of 100 ms make the code's 30 second period.
            TOTPCodeCardItem(state.totpCode, totpTimer / 300f)
            Spacer(Modifier.height(16.dp))
            // Copied into a local val so it smart-casts to non-null in the branch and callbacks
            // below.
            val request = state.authorizationRequest
            when {
                // Checked first, so a NotAllowed error hides any pending request.
                state.errorType == ErrorType.NotAllowed ->
                    NoRequestCardItem(text = stringResource(R.string.error_not_allowed))
                // With a null channelId the No tap sends no cancel event and does nothing.
                request != null -> RequestCardItem(
                    mainState = state,
                    yesCallBack = { model.onEvent(AutentizationScreenEvent.LoginRequestConfirmation()) },
                    noCallBack = {
                        request.channelId?.let { model.onEvent(AutentizationScreenEvent.CancelRequest(it)) }
                    },
                    showSheetCallBack = { model.onEvent(AutentizationScreenEvent.ShowBottomSheet(it)) },
                )
                else -> NoRequestCardItem()
            }
        }
        Spacer(Modifier.height(16.dp))
        // Sits below the scrolling column and opens the TOTP codes list.
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            onClick = { navigator.navigate(TOTPCodesScreenDestination.toRouteName()) },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = redUK),
            content = totpCodesButtonLabel,
        )
    }

    // Emitted after the column while loading; the overlay fills the available size and swallows
    // taps on what it covers.
    if (state.isLoading) LodingItem()
}
