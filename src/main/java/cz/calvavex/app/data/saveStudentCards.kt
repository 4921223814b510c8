/*
 * Encrypts student card JSON with the crypto manager before storing it, or clears the entry for
 * null.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.App
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.STUDENT_CARDS_ENCRYPTED

suspend fun MutablePreferences.saveStudentCards(json: String?) {
    // The JSON text is not parsed or checked here.
    if (json != null) {
        this[STUDENT_CARDS_ENCRYPTED] = App.appModule.cryptoManager.encrypt(json)
    } else {
        remove(STUDENT_CARDS_ENCRYPTED)
    }
}
