package cz.calvavex.app.ui

/**
 * Security outcomes passed between screens.
 */
sealed class SecurityEvent {
    /**
     * Authorize event.
     * @param isAuthorized true if the user is authorized, false otherwise.
     */
    data class Authorize(val isAuthorized: Boolean) : SecurityEvent()
}
