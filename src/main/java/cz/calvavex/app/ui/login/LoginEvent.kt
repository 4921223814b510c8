/*
 * Sealed set of login events, where only LoginResult carries data, a URL.
 */
package cz.calvavex.app.ui.login

sealed class LoginEvent {
    data class LoginResult(val url: String) : LoginEvent()
    class NewWebviewRequest : LoginEvent()
    class LoginResultFailed : LoginEvent()
    class WebLoaded : LoginEvent()
}
