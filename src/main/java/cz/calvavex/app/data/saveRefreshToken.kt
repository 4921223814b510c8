/*
 * Sets the refresh token in these preferences; a null token removes the key instead of storing
 * anything.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.REFRESH_TOKEN

suspend fun MutablePreferences.saveRefreshToken(token: String?) {
    if (token != null) {
        this[REFRESH_TOKEN] = token
    } else {
        remove(REFRESH_TOKEN)
    }
}
