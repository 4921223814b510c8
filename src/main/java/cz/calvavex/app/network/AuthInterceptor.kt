/*
 * Adds JSON content headers plus InstanceId and Bearer headers to each request and sends it. On a
 * 401 it refreshes tokens under a lock on the shared httpClientRefresh object. If the refresh
 * succeeds, it retries once with the bearer that refreshToken has just stored and setAuthHeader
 * reads back.
 */
package cz.calvavex.app.network

import cz.calvavex.app.App
import cz.calvavex.app.PushNotificationService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val updatedRequest: Request.Builder = chain.request().newBuilder()
        updatedRequest.addHeader("Accept", "application/json")
        updatedRequest.addHeader("Content-Type", "application/json; charset=UTF-8")
        setAuthHeader(updatedRequest)
        val response = chain.proceed(updatedRequest.build())
        if(response.code == 401 ){
            // Only one thread refreshes at a time, and a 401 on the retry is returned unchanged,
            // with no second refresh.
            synchronized(App.appModule.httpClientRefresh){
                return if(refreshToken()){
                    // The first response is closed before proceeding again on the same chain.
                    response.close()
                    setAuthHeader(updatedRequest)
                    chain.proceed(updatedRequest.build())
                }else{
                    response
                }
            }
        }

        return response
    }

    /**
     * header() replaces earlier values, so the second call swaps in the new tokens rather than
     * adding duplicates.
     */
    private fun setAuthHeader(builder: Request.Builder) = runBlocking {
        builder.header("InstanceId",
            PushNotificationService.getIdToken().toString())
        builder.header("Authorization", "Bearer ${App.appModule.dataStoreRepository.bearerToken.first()}")
    }


    /**
     * Exceptions from execute propagate out of intercept, and the result is the HTTP success flag
     * of the refresh call.
     */
    private fun refreshToken(): Boolean{

        // blocking refresh call; on success the new tokens are stored before returning
        val resp = App.appModule
            .authRepository
            .refreshToken()
            .execute()


        runBlocking {
            if(resp.isSuccessful){
                // first save the refresh token
                resp.body()?.refreshToken?.let {
                    App.appModule.dataStoreRepository.saveRefreshToken(it)
                }

                // then save the bearer
                resp.body()?.idToken?.let{ idToken ->
                    App.appModule.dataStoreRepository.saveBearerToken(
                        idToken = idToken
                    )
                }
            }

        }

        return resp.isSuccessful
    }
}
