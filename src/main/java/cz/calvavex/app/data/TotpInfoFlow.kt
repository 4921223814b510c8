/*
 * Wraps a preferences flow so that collectors receive the decoded TotpInfoDto, or null, for each
 * snapshot the source emits.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import cz.calvavex.app.model.TotpInfoDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TotpInfoFlow(private val source: Flow<Preferences>) : Flow<TotpInfoDto?> {

    override suspend fun collect(collector: FlowCollector<TotpInfoDto?>) {
        source.collect(TotpInfoCollector(collector))
    }
}
