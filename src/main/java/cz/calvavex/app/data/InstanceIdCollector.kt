/*
 * Forwards the instance id from each preferences snapshot downstream, and passes null on unchanged
 * when no id is stored.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class InstanceIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DataStoreRepositoryImpl.INSTANCE_ID])
    }
}
