package cz.calvavex.app.ui

import android.net.Uri
import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
data class AlertDialogScreenDestination(
    val title: String,
    val description: String
) {
    companion object : Destination {
        private const val Route = "AlertDialogScreenDestination"

        /**
         * The placeholders must match the query keys toRoute writes and AlertDialogEntry reads.
         */
        override fun toRouteName() = "$Route?title={title}&description={description}"
    }

    /**
     * Uri.encode keeps '&', '?' and '=' inside a title or description from splitting the query,
     * e.g. "A&B" becomes "A%26B".
     */
    fun toRoute() = "$Route?title=${Uri.encode(title)}&description=${Uri.encode(description)}"
}
