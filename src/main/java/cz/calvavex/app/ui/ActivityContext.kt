package cz.calvavex.app.ui

import android.content.Context

/**
 * The running MainActivity, or null before the first one is created.
 */
val activityContext: Context?
    get() = try {
        // Reading the lateinit before it is set throws; that case maps to null.
        MainActivity.instance
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
