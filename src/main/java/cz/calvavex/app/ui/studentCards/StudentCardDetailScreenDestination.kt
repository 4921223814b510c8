/*
 * Routes to the card detail screen and carries the whole card as a JSON route argument.
 */
package cz.calvavex.app.ui.studentCards

import cz.calvavex.app.ui.qr.encodeRouteValue
import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class StudentCardDetailScreenDestination(
    val studentCard: StudentCard,
) {
    companion object : Destination {
        private const val Route = "StudentCardDetailScreenDestination"

        const val ArgumentStudentCard = "studentCard"


        /**
         * Builds the pattern with a {studentCard} placeholder, so toRoute must use the same Route
         * and argument name for its routes to match.
         */
        override fun toRouteName() =
            "$Route?$ArgumentStudentCard={$ArgumentStudentCard}"
    }

    /**
     * Serializes the card to JSON and passes the result through encodeRouteValue before appending
     * it as the query value.
     */
    fun toRoute() =
        Route + "?$ArgumentStudentCard=${Json.encodeToString(studentCard).encodeRouteValue()}"
}
