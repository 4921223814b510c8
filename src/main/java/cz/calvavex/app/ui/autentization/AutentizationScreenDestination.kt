/*
 * Serializable object marking the Autentization screen as a Destination.
 */
package cz.calvavex.app.ui.autentization

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object AutentizationScreenDestination: Destination
