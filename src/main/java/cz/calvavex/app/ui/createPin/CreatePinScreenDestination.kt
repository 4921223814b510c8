package cz.calvavex.app.ui.createPin

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
data class CreatePinScreenDestination(val changePin: Boolean? = false) {

    companion object : Destination {
        /**
         * Keep the {changePin} placeholder in step with the value toRoute() fills in.
         */
        override fun toRouteName() = "CreatePinScreenDestination/{changePin}"
    }

    fun toRoute(): String {
        // A null changePin is written into the route as the text "null".
        return "CreatePinScreenDestination/${this.changePin}"
    }
}
