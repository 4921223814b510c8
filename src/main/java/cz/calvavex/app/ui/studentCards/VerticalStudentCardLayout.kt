package cz.calvavex.app.ui.studentCards

/**
 * Student or Employee variant of the vertical card arrangement.
 */
private enum class VerticalStudentCardLayout {
    Student,
    Employee,
}
