/*
 * Marks the settings screen as a serializable navigation destination.
 */
package cz.calvavex.app.ui.settings

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object SettingsScreenDestination : Destination
