/*
 * Turns a preferences flow into a flow of decrypted student card lists by wrapping each downstream
 * collector in a StudentCardsCollector.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import cz.calvavex.app.ui.studentCards.StudentCard
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StudentCardsFlow(private val source: Flow<Preferences>) : Flow<List<StudentCard>?> {

    override suspend fun collect(collector: FlowCollector<List<StudentCard>?>) {
        source.collect(StudentCardsCollector(collector))
    }
}
