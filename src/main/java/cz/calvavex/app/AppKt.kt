@file:JvmName("AppKt")

package cz.calvavex.app

import android.content.Context

/**
 * Valid only after App.onCreate has assigned App.instance; earlier access throws.
 */
val appContext: Context get() = App.instance.applicationContext

/**
 * Queries the package manager on every read, so cache the value if used in a loop.
 */
val versionCode: Int get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionCode

@Suppress("DEPRECATION")
val versionName: String get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0).versionName ?: ""
