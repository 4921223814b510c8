/*
 * Holds both PIN entries and tracks which one is being typed.
 */
package cz.calvavex.app.ui.createPin

import kotlinx.serialization.Serializable

@Serializable
data class CreatePinState(
    var pin1: String = "",
    var pin2: String = "",
    var isFirstScreen: Boolean = true,
)
