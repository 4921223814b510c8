// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging):
// the real one registers the device with Google's push servers, which can't be reached here.
// It hands out a registration token made once at random and kept on the device.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var cachedToken: String? = null

    /** The device's push token; made on first use and kept in the app's shared preferences. */
    val token: Task<String>
        get() = Tasks.forResult(loadOrCreateToken())

    /**
     * Runs on the caller's thread, and the Task is already complete. The real token Task completes
     * later, after a network call, and can fail.
     */
    @Synchronized
    private fun loadOrCreateToken(): String {
        cachedToken?.let { return it }
        val prefs = applicationContext()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs?.getString(KEY_TOKEN, null)
            ?: "stand-in:" + UUID.randomUUID().toString().replace("-", "")
        prefs?.edit()?.putString(KEY_TOKEN, token)?.apply()
        cachedToken = token
        return token
    }

    companion object {
        private const val PREFS = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "token"
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared

        // The real library reads the context FirebaseApp was initialised with; the current
        // application is the same context (null outside Android, then the token stays in memory).
        private fun applicationContext(): Context? = runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
        }.getOrNull()
    }
}
