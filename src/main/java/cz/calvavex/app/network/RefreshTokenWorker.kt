/*
 * Background job that calls the refresh endpoint synchronously, stores whatever refresh and id
 * tokens the response body holds, and reports success only when the response is successful.
 */
package cz.calvavex.app.network

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cz.calvavex.app.App
import kotlinx.coroutines.runBlocking

/**
 * Worker that fetches new tokens with the refresh token
 */
class RefreshTokenWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {

        // A thrown error becomes null, which skips both saves and ends in failure.
        val response = try{
            App.appModule.authRepository
                        .refreshToken()
                        .execute()
        }catch(e: Exception){
            println(e.message)
            null
        }

        // runBlocking makes the suspending data store saves finish before doWork returns.
        runBlocking {
            if (response != null) {
                // first save the refresh token
                response.body()?.refreshToken?.let {
                    App.appModule.dataStoreRepository
                        .saveRefreshToken(it)
                }

                // then save the bearer
                response.body()?.idToken?.let { idToken ->
                    App.appModule.dataStoreRepository
                        .saveBearerToken(
                            idToken = idToken
                        )
                }
            }
        }

        // Result.failure ends this work without a WorkManager retry.
        return if(response?.isSuccessful == true){
            println("XXXX refresh tohem success")
            Result.success()
        }else{
            println("XXXX refresh tohem failure")
            Result.failure()
        }
    }
}
