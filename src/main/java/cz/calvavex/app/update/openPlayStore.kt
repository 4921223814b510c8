package cz.calvavex.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the app's page in the Play Store app, or in the browser when no store app is installed.
 */
fun openPlayStore(context: Context) {
    // A store app handles the market scheme. NEW_TASK lets a non-activity context start it.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Reuses the intent with the web address. If nothing handles it either, the exception
        // reaches the caller.
        context.startActivity(
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
        )
    }
}
