package cz.calvavex.app.ui

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

/**
 * Nested graph of the first start: login, then PIN creation.
 */
@Serializable
object LoginGraphDestination : Destination
