// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging):
// the real service receives pushes and token changes from Google's servers, which can't be reached
// here. Like the real one it is started with the MESSAGING_EVENT intent (RemoteMessage.toIntent())
// or the NEW_TOKEN intent (extra "token") and hands them to onMessageReceived / onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // Runs on the main thread here, while the real service calls onMessageReceived on a
            // background thread.
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: android.os.Bundle()))
            ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
        }
        stopSelfResult(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
