/*
 * A preferences edit that records the tutorial completion flag.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveTutorialCompletedEdit(
    private val completed: Boolean
) : suspend (MutablePreferences) -> Unit {

    override suspend operator fun invoke(
        preferences: MutablePreferences
    ) {
        // False is stored rather than removed, so the key is set after either call.
        preferences[DataStoreRepositoryImpl.TUTORIAL_COMPLETED] = completed
    }

}
