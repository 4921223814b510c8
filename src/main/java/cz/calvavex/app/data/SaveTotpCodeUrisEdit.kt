/*
 * A preferences edit that writes or clears the encrypted TOTP code URIs.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences

import cz.calvavex.app.App

internal class SaveTotpCodeUrisEdit(
    private val json: String?
) : suspend (MutablePreferences) -> Unit {

    override suspend operator fun invoke(
        preferences: MutablePreferences
    ) {
        // A null json removes the key; otherwise the cryptoManager result for the JSON overwrites
        // any earlier entry.
        if (json != null) {
            preferences[DataStoreRepositoryImpl.TOTP_CODES_ENCRYPTED] =
                App.appModule.cryptoManager.encrypt(json)
        } else {
            preferences.remove(DataStoreRepositoryImpl.TOTP_CODES_ENCRYPTED)
        }

    }

}
