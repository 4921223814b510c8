/*
 * Decrypts and deserialises the stored student card list from each preferences snapshot, and emits
 * null when nothing is stored or decoding fails.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import cz.calvavex.app.App
import cz.calvavex.app.ui.studentCards.StudentCard
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class StudentCardsCollector(private val collector: FlowCollector<List<StudentCard>?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields null rather than an empty list, so a list that was saved empty
        // still arrives as an empty list.
        val encrypted = value[DataStoreRepositoryImpl.STUDENT_CARDS_ENCRYPTED]
        val cards = if (encrypted != null) {
            try {
                val json = App.appModule.cryptoManager.decrypt(encrypted)
                Json.decodeFromString<List<StudentCard>>(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }

        collector.emit(cards)
    }
}
