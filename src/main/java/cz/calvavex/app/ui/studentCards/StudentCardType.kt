/*
 * Serializable card kinds, each encoded by kotlinx.serialization under its constant name.
 */
package cz.calvavex.app.ui.studentCards

import kotlinx.serialization.Serializable

@Serializable
enum class StudentCardType {
    ISIC,
    ITIC,
    STUD_ALIVE,
    ALIVE,
    ZAME,
    STUD,
}
