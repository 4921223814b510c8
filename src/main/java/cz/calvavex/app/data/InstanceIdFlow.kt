/*
 * Exposes the stored instance id as a flow, where each collect call subscribes to the source anew
 * through a fresh InstanceIdCollector.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InstanceIdFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(InstanceIdCollector(collector))
    }
}
