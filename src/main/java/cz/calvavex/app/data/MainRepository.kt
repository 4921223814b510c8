/*
 * Declares the login request operations: fetching requests, confirming one by channel id with a
 * TOTP code and user name, and cancelling one by channel id. Each returns a Flow of Resource
 * values.
 */
package cz.calvavex.app.data

import cz.calvavex.app.model.AuthorizationRequestDto
import cz.calvavex.app.model.CancelResponseDto
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.Flow
import okhttp3.ResponseBody

interface MainRepository {
    fun loginRequests(): Flow<Resource<AuthorizationRequestDto>>
    fun loginRequest(): Flow<Resource<AuthorizationRequestDto>>
    fun loginRequestConfirmation(channelId: String, totpCode: String, userName: String): Flow<Resource<ResponseBody>>
    fun cancelRequest(channelId: String): Flow<Resource<CancelResponseDto>>
}
