/*
 * Stores the given instance id under its preference key, replacing any earlier one.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.INSTANCE_ID

suspend fun MutablePreferences.saveInstanceId(instanceId: String) {
    this[INSTANCE_ID] = instanceId
}
