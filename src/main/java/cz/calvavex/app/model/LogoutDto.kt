package cz.calvavex.app.model

import kotlinx.serialization.Serializable

/**
 * Answer to the logout call; every field is nullable with a default, so absent keys decode to null.
 */
@Serializable
data class LogoutDto(
    var message: String? = null,
    var success: Boolean? = null
)
