/*
 * Saves the PIN only in the form returned by the crypto manager's encrypt call.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.App
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.PIN

suspend fun MutablePreferences.savePin(pin: String) {
    this[PIN] = App.appModule.cryptoManager.encrypt(pin)
}
