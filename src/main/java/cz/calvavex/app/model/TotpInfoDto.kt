/*
 * Same nullable, mutable fields and snake_case JSON names as TotpInfo, declared as a separate
 * serializable class.
 */
package cz.calvavex.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TotpInfoDto(
    @SerialName("scratch_codes")
    var scratchCodes: List<Int>?,
    @SerialName("secret_key")
    var secretKey: String?
)
