/*
 * Lists the six layout variants a student card can be drawn with.
 */
package cz.calvavex.app.ui.studentCards

internal enum class StudentCardLayout {
    StudentUk,
    EmployeeUk,
    Isic,
    Itic,
    StudentAlive,
    EmployeeAlive,
}
