/*
 * Serializable TOTP data whose nullable scratch codes and secret key map to snake_case JSON names.
 */
package cz.calvavex.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TotpInfo(
    @SerialName("scratch_codes")
    var scratchCodes: List<Int>?,
    @SerialName("secret_key")
    var secretKey: String?
)
