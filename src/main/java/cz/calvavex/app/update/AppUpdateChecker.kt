package cz.calvavex.app.update

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.ktx.requestAppUpdateInfo
import cz.calvavex.app.appContext

/**
 * Asks the Play Store whether a newer version of the app is published.
 */
class AppUpdateChecker(
    private val appUpdateManager: AppUpdateManager = appUpdateManagerFactory(appContext)
) {
    /**
     * A store that cannot be reached counts as no update.
     */
    suspend fun isUpdateAvailable(): Boolean = try {
        // Only UPDATE_AVAILABLE counts. An update already in progress is reported as none.
        appUpdateManager.requestAppUpdateInfo().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * Mutable so tests can swap the manager before a checker is built. Checkers already built keep
     * theirs.
     */
    companion object {
        /**
         * Makes the manager every checker asks; tests put the library's FakeAppUpdateManager here.
         */
        var appUpdateManagerFactory: (Context) -> AppUpdateManager = AppUpdateManagerFactory::create
    }
}
