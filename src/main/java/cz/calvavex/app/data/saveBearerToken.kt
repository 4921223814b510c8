/*
 * Sets the bearer token in these preferences, or removes its key when the token is null.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.BEARER_TOKEN

suspend fun MutablePreferences.saveBearerToken(token: String?) {
    if (token != null) {
        this[BEARER_TOKEN] = token
    } else {
        remove(BEARER_TOKEN)
    }
}
