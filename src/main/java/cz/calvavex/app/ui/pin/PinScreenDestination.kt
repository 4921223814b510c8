/*
 * The companion supplies the route pattern, and toRoute fills its changePin placeholder with the
 * instance value.
 */
package cz.calvavex.app.ui.pin

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
data class PinScreenDestination(
    val changePin: Boolean? = false,
) {
    companion object : Destination {
        override fun toRouteName(): String = "PinScreenDestination/{changePin}"
    }

    /**
     * A null changePin becomes the literal text null in the route.
     */
    fun toRoute(): String = "PinScreenDestination/$changePin"
}
