/*
 * Serializable object marking the tutorial graph as a Destination.
 */
package cz.calvavex.app.ui

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
object TutorialGraphDestination : Destination
