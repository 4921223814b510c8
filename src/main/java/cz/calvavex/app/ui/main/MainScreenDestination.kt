/*
 * Serializable singleton marking the main screen as a navigation destination.
 */
package cz.calvavex.app.ui.main

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object MainScreenDestination : Destination
