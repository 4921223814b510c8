/*
 * Declares the Retrofit HTTP contract for the app's backend: login and login-request handling,
 * logout, user data, student cards, push-token updates and token refresh, plus the
 * kotlinx-serialized bodies nested in the interface. Annotated paths resolve against the Retrofit
 * base URL. Suspend methods run inside coroutines, while the Call-returning ones must be executed
 * or enqueued by the caller.
 */
package cz.calvavex.app.data

import cz.calvavex.app.di.CAS_URL
import cz.calvavex.app.model.AuthorizationRequestDto
import cz.calvavex.app.model.CancelResponseDto
import cz.calvavex.app.model.LoginResultDto
import cz.calvavex.app.model.LogoutDto
import cz.calvavex.app.model.StudentCardDto
import cz.calvavex.app.model.UserDataDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface BaseApi {
    @POST("auth/login_result")
    suspend fun login(): Response<LoginResultDto>

    @POST
    suspend fun loginConfirmation(@Body logiinConfirmationDto: LoginRequestConfirmationDto, @Url url: String = CAS_URL): Response<ResponseBody>

    @GET("login_requests")
    suspend fun loginRequests(): Response<AuthorizationRequestDto>

    @DELETE("login_requests/cancel/{channelId}")
    suspend fun cancelRequest(@Path("channelId") channelId: String): Response<CancelResponseDto>

    @DELETE("auth/delete")
    suspend fun logout(): Response<LogoutDto>

    @GET("auth/user_data")
    suspend fun userData(): Response<UserDataDto>

    @GET("student_cards")
    suspend fun studentCards(): Response<List<StudentCardDto>>

    /**
     * Two overloads share this path; this one posts no body, the next posts the language.
     */
    @POST("device_infos/update_token")
    fun updateToken(): Call<ResponseBody>

    @POST("device_infos/update_token")
    fun updateToken(@Body updateTokenReqDto: UpdateTokenReqDto): Call<ResponseBody>

    /**
     * The Authorization header is sent exactly as the caller passes it, so any scheme prefix must
     * already be part of the string.
     */
    @POST("auth/refresh_token")
    fun refreshToken(
        @Header("Authorization") bearer: String,
        @Body refreshToken: RefreshTokenReqDto
    ): Call<RefreshTokenResDto>

    /**
     * Returns the parsed body directly, so a non-2xx status surfaces as a Retrofit HttpException
     * rather than as an inspectable Response.
     */
    @POST("auth/refresh_token")
    suspend fun refreshToken2(
        @Header("Authorization") bearer: String,
        @Body refreshToken: RefreshTokenReqDto
    ): RefreshTokenResDto

    /**
     * Every field is a nullable var, so the object can be built before all values are known.
     */
    @Serializable
    data class LoginRequestConfirmationDto(
        @SerialName("channelId")
        var channelId: String?,
        @SerialName("code")
        var code: String?,
        @SerialName("principalId")
        var principalId: String?
    )

    @Serializable
    data class LoginReq(
        val data: String
    )

    @Serializable
    data class RefreshTokenReqDto(
        @SerialName("refresh_token")
        val refreshToken: String
    )

    /**
     * Both tokens are nullable, so callers must handle a response lacking either one.
     */
    @Serializable
    data class RefreshTokenResDto(
        @SerialName("refresh_token")
        val refreshToken: String?,
        @SerialName("id_token")
        val idToken: String?
    )

    @Serializable
    data class UpdateTokenReqDto(
        @SerialName("language")
        val language: String
    )
}
