/*
 * Decrypts the stored PIN from each Preferences snapshot and passes it downstream. A missing PIN
 * or a failed decryption sends the placeholder "Unknown" instead of ending the flow.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import cz.calvavex.app.App
import kotlinx.coroutines.flow.FlowCollector

class PinDecryptCollector(private val downstream: FlowCollector<String>):FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val decryptedPin = try {
            App.appModule.cryptoManager.decrypt(
                value[DataStoreRepositoryImpl.PIN]!!
            )
        } catch (e: Exception){
            // The !! throws when no PIN key is present, and this catch turns that case into the
            // placeholder too.
            e.printStackTrace()
            "Unknown"
        }
        downstream.emit(decryptedPin)
    }
}
