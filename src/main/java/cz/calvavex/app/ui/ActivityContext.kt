package cz.calvavex.app.ui

import android.content.Context

/**
 * The running MainActivity, or null before the first one is created.
 */
fun getActivityContext(): Context? =
    try {
        MainActivity.instance
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

@get:JvmName("activityContext")
val activityContext: Context?
    get() = getActivityContext()
