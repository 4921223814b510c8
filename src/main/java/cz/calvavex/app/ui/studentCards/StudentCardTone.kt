/*
 * Two serializable card tones that tell an active card from an expired one.
 */
package cz.calvavex.app.ui.studentCards

import kotlinx.serialization.Serializable

@Serializable
enum class StudentCardTone {
    Active,

    Expired,
}
