/*
 * Each collect subscribes to the source and emits, per Preferences snapshot, the last successful
 * request channel id, or null if it is unset.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastRequestChannelIdFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(LastRequestChannelIdFlowCollector(collector))
    }

}
