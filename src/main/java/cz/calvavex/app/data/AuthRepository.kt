/*
 * Declares the authentication calls: login, userData and logout report their outcome as Resource
 * values in a Flow, while updateToken and refreshToken return an unexecuted Retrofit Call that the
 * caller must run.
 */
package cz.calvavex.app.data

import cz.calvavex.app.model.LoginResultDto
import cz.calvavex.app.model.LogoutDto
import cz.calvavex.app.model.UserDataDto
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.Flow
import okhttp3.ResponseBody
import retrofit2.Call

interface AuthRepository {
    fun login(url: String): Flow<Resource<LoginResultDto>>
    @Throws(InterruptedException::class)
    fun updateToken(): Call<ResponseBody>
    @Throws(InterruptedException::class)
    fun refreshToken(): Call<BaseApi.RefreshTokenResDto>
    fun userData(): Flow<Resource<UserDataDto>>
    fun logout(): Flow<Resource<LogoutDto>>
}
