/*
 * Wraps the remote calls for login requests, cancellation and confirmation in cold flows of
 * Resource values, turning non-2xx codes and HTTP or I/O exceptions into Resource.Error. The data
 * store links them: a successful confirmation stores its channel id, and both login-request
 * fetches compare the fetched channel id with it. Nothing runs until a flow is collected, and each
 * collection makes a new call.
 */
package cz.calvavex.app.data

import cz.calvavex.app.model.AuthorizationRequestDto
import cz.calvavex.app.model.CancelResponseDto
import cz.calvavex.app.utils.ErrorType
import cz.calvavex.app.utils.Resource
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import okhttp3.ResponseBody
import retrofit2.HttpException

class MainRepositoryImpl(
    private val api: BaseApi,
    private val dataStoreRepository: DataStoreRepository
) : MainRepository {

    override fun loginRequest(): Flow<Resource<AuthorizationRequestDto>> = flow {
        try {
            val res = api.loginRequests()
            // Integer division groups status codes by class, so 404 / 100 = 4 and any code outside
            // 200–299 counts as a failure.
            if (res.code() / 100 != 2) {
                if (res.code() == 403) {
                    emit(Resource.Error("Něco se nepovedlo", errorType = ErrorType.NotAllowed))
                }
                if (res.code() == 401) {
                    emit(Resource.Error("Něco se nepovedlo", errorType = ErrorType.Unauthorized))
                }
                // Codes other than 401 and 403, such as 500, end the flow with no emission, so a
                // collector may receive nothing at all.
                return@flow
            }
            val result = res.body()
            // A request whose channel was already confirmed is reported as no pending request
            val lastChannelId = dataStoreRepository.lastSucessFullRequestChannelId.first()
            // A null body makes result?.channelId null, so it differs from any non-null stored id
            // and Success is emitted with null data.
            if (lastChannelId != result?.channelId) {
                emit(Resource.Success(result))
            } else {
                emit(Resource.Success(null))
            }
        } catch (e: HttpException) {
            emit(Resource.Error("Něco se nepovedlo", null))
        } catch (e: IOException) {
            emit(Resource.Error("Něco se nepovedlo", null))
        }
    }

    override fun cancelRequest(channelId: String): Flow<Resource<CancelResponseDto>> = flow {
        try {
            val res = api.cancelRequest(channelId)
            // All failures collapse into one generic error without an ErrorType, so callers cannot
            // tell 401 or 403 apart here.
            if (res.code() / 100 != 2) {
                emit(Resource.Error("Něco se nepovedlo", null))
                return@flow
            }
            val body = res.body()
            emit(Resource.Success(body))
        } catch (e: HttpException) {
            emit(Resource.Error("Něco se nepovedlo", null))
        } catch (e: IOException) {
            emit(Resource.Error("Něco se nepovedlo", null))
        }
    }

    // Polls for pending login requests every 5 seconds, also after failures
    override fun loginRequests(): Flow<Resource<AuthorizationRequestDto>> = flow {
        // The loop ends only when the collecting coroutine is cancelled, which emit and delay both
        // observe.
        while (true) {
            try {
                val res = api.loginRequests()
                // Unlike loginRequest, a non-2xx code other than 401 or 403 emits nothing for that
                // round, and polling waits and tries again.
                if (res.code() / 100 != 2) {
                    if (res.code() == 403) {
                        emit(Resource.Error("Něco se nepovedlo", errorType = ErrorType.NotAllowed))
                    }
                    if (res.code() == 401) {
                        emit(Resource.Error("Něco se nepovedlo", errorType = ErrorType.Unauthorized))
                    }
                } else {
                    val result = res.body()
                    val lastChannelId = dataStoreRepository.lastSucessFullRequestChannelId.first()
                    if (lastChannelId != result?.channelId) {
                        emit(Resource.Success(result))
                    } else {
                        emit(Resource.Success(null))
                    }
                }
            } catch (e: HttpException) {
                emit(Resource.Error("Něco se nepovedlo", null))
            } catch (e: IOException) {
                emit(Resource.Error("Něco se nepovedlo", null))
            }
            delay(5000)
        }
    }

    override fun loginRequestConfirmation(
        channelId: String,
        totpCode: String,
        userName: String
    ): Flow<Resource<ResponseBody>> = flow {
        try {
            val req = BaseApi.LoginRequestConfirmationDto(
                channelId, totpCode, userName
            )
            val res = api.loginConfirmation(req)
            if (res.code() / 100 != 2) {
                emit(Resource.Error("Něco se nepovedlo", null))
                return@flow
            }
            // The id is stored only after a 2xx reply and before emitting, so the next poll
            // already treats this channel as handled.
            dataStoreRepository.saveLastSucessfullRequestChannelId(channelId)
            val body = res.body()
            emit(Resource.Success(body))
        } catch (e: HttpException) {
            emit(Resource.Error("Něco se nepovedlo", null))
        } catch (e: IOException) {
            emit(Resource.Error("Něco se nepovedlo", null))
        }
    }
}
