/*
 * Listens for snack events from the main view model and turns each update notice into a snackbar
 * whose action opens the store listing.
 */
package cz.calvavex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.calvavex.app.R
import cz.calvavex.app.update.openPlayStore

suspend fun collectSnacks(
    activity: MainActivity,
    snackState: MutableState<AppSnack?>,
    context: Context
) {
    // collect suspends the caller until the flow completes or the coroutine is cancelled.
    activity.mainActivityViewModel.snacks.collect { event ->
        when (event) {
            is SnackEvent.UpdateAvailableEvent -> {
                // Each event replaces whatever snack the state held.
                snackState.value = AppSnack(
                    message = activity.getString(R.string.new_version_text),
                    actionLabel = activity.getString(R.string.to_store),
                    onPrimaryAction = {
                        openPlayStore(context)
                    }
                )
            }
        }
    }
}
