/*
 * A preferences edit that writes the TOTP info JSON in encrypted form, or clears it.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

import cz.calvavex.app.App

internal class SaveTotpInfoEdit(
    private val json: String?
) : suspend (MutablePreferences) -> Unit {

    override suspend operator fun invoke(
        preferences: MutablePreferences
    ) {
        // Passing null deletes the key, so later reads find it absent; encryption runs inside the
        // edit itself.
        if (json != null) {
            preferences[DataStoreRepositoryImpl.TOTP_INFO_ENCRYPTED] =
                App.appModule.cryptoManager.encrypt(json)
        } else {
            preferences.remove(DataStoreRepositoryImpl.TOTP_INFO_ENCRYPTED)
        }
    }

}
