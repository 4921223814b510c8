/*
 * Decrypts the stored TOTP code list from each preferences snapshot as JSON strings, and emits an
 * empty list when it is absent or unreadable.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import cz.calvavex.app.App
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class TotpCodesCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val encrypted = value[DataStoreRepositoryImpl.TOTP_CODES_ENCRYPTED]
        val codes = if (encrypted != null) {
            try {
                val json = App.appModule.cryptoManager.decrypt(encrypted)
                Json.decodeFromString<List<String>>(json)
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        } else {
            emptyList()
        }

        collector.emit(codes)
    }
}
