/*
 * Actions the Autentization screen can send: cancel a request by channel id, toggle the bottom
 * sheet, confirm login, and start or stop fetching.
 */
package cz.calvavex.app.ui.autentization

sealed class AutentizationScreenEvent {
    data class CancelRequest(val channelId: String): AutentizationScreenEvent()
    data class ShowBottomSheet(val show: Boolean) : AutentizationScreenEvent()
    class LoginRequestConfirmation() : AutentizationScreenEvent()
    object StartFetchRequest : AutentizationScreenEvent()
    object StopFetchRequest : AutentizationScreenEvent()
}
