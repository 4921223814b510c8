/*
 * Each collect subscribes to the source preferences and maps every snapshot through
 * LanguageFlowCollector into a non-null Language value.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import cz.calvavex.app.model.Language

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlow(
    private val source: Flow<Preferences>
) : Flow<Language> {
    override suspend fun collect(collector: FlowCollector<Language>) {
        source.collect(LanguageFlowCollector(collector))
    }

}
