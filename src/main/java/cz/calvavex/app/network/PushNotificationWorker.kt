/*
 * Background job that sends an updateToken request synchronously and reports success only for a
 * successful HTTP response; a thrown error or an error code both end in failure, which WorkManager
 * does not retry.
 */
package cz.calvavex.app.network

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import cz.calvavex.app.App

class PushNotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val response = try{
            App.appModule.authRepository
                .updateToken()
                .execute()
        }catch(e: Exception){
            println(e.message)
            null
        }

        return if(response?.isSuccessful == true){
            Result.success()
        }else{
            Result.failure()
        }
    }
}
