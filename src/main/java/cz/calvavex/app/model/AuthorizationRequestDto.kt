/*
 * Carries one authorization request as a serializable record, with every field nullable and
 * mutable.
 */
package cz.calvavex.app.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthorizationRequestDto(
    var application: String? = null,
    var browser: String? = null,
    @SerialName("channel_id") var channelId: String? = null,
    @SerialName("confirmed_at") var confirmedAt: String? = null,
    @SerialName("confirmed_by") var confirmedBy: String? = null,
    @SerialName("created_at") var createdAt: String? = null,
    var email: String? = null,
    var id: Int? = null,
    @SerialName("ip_address") var ipAddress: String? = null,
    var name: String? = null,
    @SerialName("push_response") var pushResponse: String? = null,
    @SerialName("pushed_at") var pushedAt: String? = null,
    @SerialName("requested_at") @Contextual var requestedAt: Instant? = null,
    @SerialName("updated_at") var updatedAt: String? = null,
    var username: String? = null
)
