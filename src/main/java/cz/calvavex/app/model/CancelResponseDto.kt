package cz.calvavex.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to cancelling a login request; absent keys decode to null.
 */
@Serializable
data class CancelResponseDto(
    @SerialName("channel_id") var channelId: String? = null,
    var message: String? = null
)
