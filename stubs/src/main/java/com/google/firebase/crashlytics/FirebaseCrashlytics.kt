// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (com.google.firebase:firebase-crashlytics):
// the real one uploads crash logs to Google's servers, which can't be reached here. Log lines are
// kept in memory (logs) and written to the log.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only log exists here, while the real class also records exceptions and sets custom keys.
 */
class FirebaseCrashlytics private constructor() {
    /** Every message logged so far, oldest first. */
    val logs: MutableList<String> = CopyOnWriteArrayList()

    fun log(message: String) {
        logs += message
        Log.i("FirebaseCrashlytics", message)
    }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
