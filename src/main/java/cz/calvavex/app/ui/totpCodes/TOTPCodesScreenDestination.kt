/*
 * Serializable navigation destination for the TOTP codes screen, with no arguments.
 */
package cz.calvavex.app.ui.totpCodes

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object TOTPCodesScreenDestination : Destination
