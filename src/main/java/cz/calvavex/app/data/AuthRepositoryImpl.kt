/*
 * Wraps the BaseApi authentication calls. Login, logout and user data run as flows that emit
 * Loading and then a Success or Error, while updateToken and refreshToken return Retrofit calls
 * without executing them. Login stores the URL token through DataStoreRepository before its
 * request. It then replaces that token with the returned id token and refresh token, which
 * refreshToken reads back and sends through the separate refresTokehApi.
 */
package cz.calvavex.app.data

import android.net.Uri

import cz.calvavex.app.model.LoginResultDto
import cz.calvavex.app.model.LogoutDto
import cz.calvavex.app.model.UserDataDto
import cz.calvavex.app.utils.Resource

import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response

class AuthRepositoryImpl(
  private val api: BaseApi,
  private val refresTokehApi: BaseApi,
  private val dataStoreRepository: DataStoreRepository,

  ) : AuthRepository {

  /**
   * Používá se k přihlášení
   */
  override fun login(url: String): Flow<Resource<LoginResultDto>> = flow {
    emit(Resource.Loading())
    try {
      val uri = Uri.parse(url)
      // The token is saved before api.login() runs; getQueryParameter yields null when the
      // parameter is absent.
      val token = uri.getQueryParameter("token")
      dataStoreRepository.saveBearerToken(token)
      val response: Response<LoginResultDto> = api.login()
      // Integer division keeps only the status class: 200/100 = 2 passes, while 404/100 = 4 emits
      // Error and ends the flow.
      val isErrorResponse: Boolean = (response.code().div(100)).equals(2).not()
      if (isErrorResponse) {
        emit(Resource.Error(message = "Něco se nepovedlo"))
        return@flow
      }
      val data: LoginResultDto? = response.body()
      // The returned id token overwrites the URL token; a null body passes null to each save.
      dataStoreRepository.saveRefreshToken(data?.jwtPair?.refrestToken)
      dataStoreRepository.saveBearerToken(data?.jwtPair?.idToken)
      dataStoreRepository.saveTotpInfo(data?.totpInfo)
      emit(Resource.Success(data = data))
    } catch (e: HttpException) {
      // Both exception types give the same message; other exceptions propagate to the collector.
      emit(Resource.Error(message = "Něco se nepovedlo"))
    } catch (e: IOException) {
      emit(Resource.Error(message = "Něco se nepovedlo"))
    }

  }

  override fun updateToken(): Call<ResponseBody> {
    lateinit var lang: String
    // Blocks the calling thread until the first stored language value is read.
    runBlocking {
      lang = dataStoreRepository.language.first().key
    }
    return api.updateToken(BaseApi.UpdateTokenReqDto(lang))
  }

  override fun refreshToken(): Call<BaseApi.RefreshTokenResDto> {

    lateinit var refresh_token: String
    lateinit var bearer: String
    lateinit var lang: String
    runBlocking {
      // A missing refresh token becomes an empty string; the header is the stored bearer token
      // prefixed with "bearer ".
      refresh_token = dataStoreRepository.refreshToken.first() ?: ""
      bearer = "bearer " + dataStoreRepository.bearerToken.first()
      lang = dataStoreRepository.language.first().key
    }
    return refresTokehApi.refreshToken(bearer, BaseApi.RefreshTokenReqDto(refresh_token))
  }

  override fun logout(): Flow<Resource<LogoutDto>> = flow {
    emit(Resource.Loading())

    try {
      val response: Response<LogoutDto> = api.logout()
      val isErrorResponse: Boolean = (response.code().div(100)).equals(2).not()
      if (isErrorResponse) {
        emit(Resource.Error(message = "Něco se nepovedlo"))
        return@flow
      }
      val data: LogoutDto? = response.body()
      emit(Resource.Success(data = data))
    } catch (e: HttpException) {
      emit(Resource.Error(message = "Něco se nepovedlo"))
    } catch (e: IOException) {
      emit(Resource.Error("Něco se nepovedlo"))
    }
  }

  override fun userData(): Flow<Resource<UserDataDto>> = flow {
    emit(Resource.Loading())

    try {
      val response: Response<UserDataDto> = api.userData()
      // A 2xx response without a body still emits Success, with null data.
      val isErrorResponse: Boolean = (response.code().div(100)).equals(2).not()
      if (isErrorResponse) {
        emit(Resource.Error(message = "Něco se nepovedlo"))
        return@flow
      }
      val data: UserDataDto? = response.body()
      emit(Resource.Success(data = data))
    } catch (e: HttpException) {
      emit(Resource.Error(message = "Něco se nepovedlo"))
    } catch (e: IOException) {
      emit(Resource.Error(message = "Něco se nepovedlo"))
    }
  }

}
