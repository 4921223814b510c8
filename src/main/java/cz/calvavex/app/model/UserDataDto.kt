package cz.calvavex.app.model

import kotlinx.serialization.Serializable

/**
 * The signed-in user as the server knows them; absent keys decode to null.
 */
@Serializable
data class UserDataDto(
    var name: String? = null,
    var email: String? = null,
    var username: String? = null
)
