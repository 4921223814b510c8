/*
 * Forwards the refresh token from each Preferences snapshot, including repeats of an unchanged
 * value, to the downstream collector of RefreshTokenFlow.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[DataStoreRepositoryImpl.REFRESH_TOKEN]
        )
    }

}
