/*
 * Bundles an optional JwtPair and TotpInfoDto under the jwt_pair and totp_info keys, and absent
 * keys stay null.
 */
package cz.calvavex.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResultDto(
    @SerialName("jwt_pair")
    var jwtPair: JwtPair? = null,
    @SerialName("totp_info")
    var totpInfo: TotpInfoDto? = null
)
