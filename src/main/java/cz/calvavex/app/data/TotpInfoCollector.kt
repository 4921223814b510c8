/*
 * Reads the encrypted TOTP info entry from each preferences snapshot, decrypts it and decodes a
 * TotpInfoDto, emitting null when the entry is absent.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import cz.calvavex.app.App
import cz.calvavex.app.model.TotpInfoDto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class TotpInfoCollector(private val collector: FlowCollector<TotpInfoDto?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val encrypted = value[DataStoreRepositoryImpl.TOTP_INFO_ENCRYPTED]
        val totpInfo: TotpInfoDto? = if (encrypted != null) {
            try {
                val json = App.appModule.cryptoManager.decrypt(encrypted)
                Json.decodeFromString<TotpInfoDto>(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }

        collector.emit(totpInfo)
    }
}
