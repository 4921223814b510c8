/*
 * Application entry point that publishes itself and its dependency module through companion
 * fields, then schedules background work: a push-registration update through
 * PushNotificationService and token refreshes through RefreshTokenWorker, all gated on a connected
 * network. The top-level appContext, versionCode and versionName read through App.instance, so
 * they can only be used after onCreate has assigned it.
 */
package cz.calvavex.app

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cz.calvavex.app.di.AppModule
import cz.calvavex.app.di.AppModuleImpl
import cz.calvavex.app.network.RefreshTokenWorker
import java.util.concurrent.TimeUnit

open class App : Application(), Configuration.Provider {
    // WorkManager initialises itself on demand from this configuration on first getInstance.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Must come first: callUpdate and sendRefreshTokenWorker reach WorkManager through
        // appContext, which dereferences this lateinit field.
        instance = this
        appModule = AppModuleImpl(this)
        PushNotificationService.callUpdate()
        // Refreshes once now as well as on the 30-day schedule below, so a launch does not wait
        // for the first period to elapse.
        sendRefreshTokenWorker()

        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Runs every 30 days while connected; with the UPDATE policy, re-enqueuing on each launch
        // keeps a single schedule under this unique name instead of adding another.
        val refreshTokenWorker =
            PeriodicWorkRequestBuilder<RefreshTokenWorker>(
                30,
                TimeUnit.DAYS,
            )
                .setConstraints(constraints)
                .build()
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            "update_periodic_refresh_token_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            refreshTokenWorker
        )
    }

    companion object {
        lateinit var instance: App
        lateinit var appModule: AppModule

        /**
         * Callable from anywhere after onCreate; REPLACE cancels any pending or running one-shot
         * refresh with the same name, so repeated calls leave at most one queued.
         */
        fun sendRefreshTokenWorker() {
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val refreshTokenWorker =
                OneTimeWorkRequestBuilder<RefreshTokenWorker>()
                    .setConstraints(constraints)
                    .build()
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                "update_onetime_refresh_token_worker",
                ExistingWorkPolicy.REPLACE,
                refreshTokenWorker
            )
        }
    }
}

val appContext: Context get() = App.instance.applicationContext

val versionCode: Int get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionCode

@Suppress("DEPRECATION")
val versionName: String get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionName ?: ""
