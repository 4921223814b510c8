/*
 * Carries an ID token and a refresh token as nullable fields under snake_case JSON keys.
 */
package cz.calvavex.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JwtPair(
    @SerialName("id_token")
    var idToken: String? = null,
    @SerialName("refresh_token")
    var refrestToken: String? = null
)
