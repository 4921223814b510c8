/*
 * Handles Firebase Cloud Messaging events: each incoming message is shown as a system notification
 * and also starts MainActivity with an update action, and each new registration token triggers
 * callUpdate. callUpdate enqueues PushNotificationWorker once right away and again weekly, both
 * only when the network is connected. Every notification uses id 1, so a newer one replaces the
 * one shown and clearNotification removes whichever is present.
 */
package cz.calvavex.app

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import cz.calvavex.app.network.PushNotificationWorker
import cz.calvavex.app.ui.MainActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class PushNotificationService : FirebaseMessagingService() {
    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        showNotification(message.notification?.title, message.notification?.body, message)
        // Started from a service rather than an activity, so FLAG_ACTIVITY_NEW_TASK is required;
        // its action differs from the "new_request" action carried by the notification tap.
        val intent = Intent(appContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = "new_request_update"
        startActivity(intent)
    }

    /**
     * The title and message arguments are used only when the message's data map lacks the matching
     * "title" or "body" key.
     */
    fun showNotification(title: String?, message: String?, remoteMessage: RemoteMessage?) {
        val intent = Intent(appContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.action = "new_request"
        // A data "title" or "body" overrides the notification block's title and text.
        var title = if (remoteMessage?.data?.containsKey("title") == true) remoteMessage?.data?.getValue("title") else title
        val message = if (remoteMessage?.data?.containsKey("body") == true) remoteMessage?.data?.getValue("body") else message
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, and FLAG_IMMUTABLE stops
        // whoever sends it from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            appContext, 111, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(appContext, "calvavex_notification")
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.app_icon)
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android O; creating a channel whose id already
        // exists does not add a second one, so doing it per message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("calvavex_notification", "calvavex_notification", NotificationManager.IMPORTANCE_HIGH))
        }

        // The fixed id 1 means two messages in a row leave only the latest notification;
        // clearNotification cancels this same id.
        notificationManager.notify(1, builder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        callUpdate()
    }

    companion object {
        /**
         * REPLACE restarts the one-shot update on every call, while UPDATE keeps one weekly
         * schedule under its unique name however often this runs.
         */
        fun callUpdate() {
            val constraints: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val pushNotificationWorker =
                OneTimeWorkRequestBuilder<PushNotificationWorker>()
                    .setConstraints(constraints)
                    .build()
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                "update_pushnotification_worker",
                ExistingWorkPolicy.REPLACE,
                pushNotificationWorker
            )

            val pushNotificationPeriodicWorker =
                PeriodicWorkRequestBuilder<PushNotificationWorker>(
                    7,
                    TimeUnit.DAYS,
                )
                    .setConstraints(constraints)
                    .build()
            WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                "update_periodic_pushnotification_worker",
                ExistingPeriodicWorkPolicy.UPDATE,
                pushNotificationPeriodicWorker
            )
        }

        fun clearNotification() {
            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(1)
        }

        /**
         * Suspends until Firebase returns the registration token; if the task fails, await throws
         * that failure rather than returning null.
         */
        suspend fun getIdToken(): String? {
            return FirebaseMessaging.getInstance().token.await()
        }
    }
}
