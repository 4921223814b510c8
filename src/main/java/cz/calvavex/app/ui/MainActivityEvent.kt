package cz.calvavex.app.ui

/**
 * Events the activity hands to the screens through MainActivityViewModel.
 */
sealed class MainActivityEvent {
    /**
     * A new authorization request arrived (or an earlier one changed); openAuthenticationTab asks
     * the main screen to switch to the authentication tab.
     */
    data class NewAuthorizationEvent(val openAuthenticationTab: Boolean = false) : MainActivityEvent()
}
