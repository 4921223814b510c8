/*
 * Serializable navigation destination that identifies the login screen.
 */
package cz.calvavex.app.ui.login

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object LoginsScreenDestination: Destination
