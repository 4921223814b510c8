/*
 * Immutable screen snapshot; selectedStudentCard gives null instead of throwing when selectedIndex
 * falls outside studentCards, as with an empty list.
 */
package cz.calvavex.app.ui.studentCards

import cz.calvavex.app.utils.ErrorType

data class StudentCardsScreenState(
    val isLoading: Boolean = false,
    val studentCards: List<StudentCard> = emptyList(),
    val selectedIndex: Int = 0,
    val error: ErrorType? = null,
) {
    val selectedStudentCard: StudentCard?
        get() = studentCards.getOrNull(selectedIndex)
}
