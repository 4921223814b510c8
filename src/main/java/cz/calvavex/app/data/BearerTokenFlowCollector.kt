/*
 * Relays the bearer token from each Preferences snapshot downstream; a missing key yields null,
 * and an unchanged token is emitted again on every snapshot.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BearerTokenFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[DataStoreRepositoryImpl.BEARER_TOKEN]
        )
    }

}
