/*
 * Internal enum with two vertical layout variants, Student and Employee.
 */
package cz.calvavex.app.ui.studentCards

internal enum class VerticalStudentCardLayout {
    Student,
    Employee,
}
