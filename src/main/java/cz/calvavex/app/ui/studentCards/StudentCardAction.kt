/*
 * Two serializable actions a card screen can request: showing a QR code or refreshing data.
 */
package cz.calvavex.app.ui.studentCards

import kotlinx.serialization.Serializable

@Serializable
enum class StudentCardAction {
    ShowQrCode,

    RefreshData,
}
