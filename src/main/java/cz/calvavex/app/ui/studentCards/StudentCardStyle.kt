/*
 * Pairs a background drawable resource id with the layout drawn over it.
 */
package cz.calvavex.app.ui.studentCards

internal data class StudentCardStyle(
    val backgroundRes: Int,
    val layout: StudentCardLayout,
)
