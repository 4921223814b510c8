/*
 * Maps each DataStore preferences snapshot to the stored biometric flag, and emits false when the
 * key has never been set.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BiometricAuthCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DataStoreRepositoryImpl.BIOMETRIC_AUTH] ?: false)
    }
}
