/*
 * Snackbar events; the only one says an update is available.
 */
package cz.calvavex.app.ui

sealed class SnackEvent {
    object UpdateAvailableEvent : SnackEvent()
}
