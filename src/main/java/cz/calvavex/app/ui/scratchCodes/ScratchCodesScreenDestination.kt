/*
 * Marks the scratch codes screen as a serializable navigation destination that takes no arguments.
 */
package cz.calvavex.app.ui.scratchCodes

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object ScratchCodesScreenDestination : Destination
