/*
 * Each collect subscribes to the source and emits the stored refresh token, or null, once per
 * Preferences snapshot.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(RefreshTokenFlowCollector(collector))
    }

}
