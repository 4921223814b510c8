/*
 * Private exception pairing a message with its cause, usable only within this file.
 */
package cz.calvavex.app.ui

private class StartupTokenException(
    message: String,
    cause: Throwable?
) : Exception(message, cause)
