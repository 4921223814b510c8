/*
 * Describes the navigation destination of the QR code dialog, which passes a QR code scheme and an
 * optional TOTP secret as route query arguments.
 */
package cz.calvavex.app.ui.qr

import cz.calvavex.app.utils.Destination
import kotlinx.serialization.Serializable

@Serializable
data class QrCodeDialogScreenDestination(
    val qrCodeScheme: String,
    val totpSecret: String? = null
) {
    /**
     * Fills in the same query argument names that toRouteName declares as placeholders, and runs
     * each value through encodeRouteValue, even when totpSecret is null.
     */
    fun toRoute() =
        "$Route?qrCodeScheme=${qrCodeScheme.encodeRouteValue()}&totpSecret=${totpSecret.encodeRouteValue()}"

    companion object : Destination {
        private const val Route = "QrCodeDialogScreenDestination"

        override fun toRouteName() =
            "$Route?qrCodeScheme={qrCodeScheme}&totpSecret={totpSecret}"
    }
}
