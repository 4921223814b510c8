/*
 * Closed set of events for the main screen, some carrying a flag or channel id.
 */
package cz.calvavex.app.ui.main

sealed class MainScreenEvent {
    object StartFetchRequest : MainScreenEvent()
    data class ShowBottomSheet(val show: Boolean) : MainScreenEvent()

    object StopFetchRequest : MainScreenEvent()
    /**
     * Plain class without fields, so two instances never compare equal.
     */
    class LoginRequestConfirmation() : MainScreenEvent()

    data class CancelRequest(val channelId: String) : MainScreenEvent()
}
