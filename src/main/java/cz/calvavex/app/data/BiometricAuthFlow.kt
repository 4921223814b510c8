/*
 * Adapts a preferences flow into a Boolean flow by collecting the source through a new
 * BiometricAuthCollector for each downstream collector.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BiometricAuthFlow(private val source: Flow<Preferences>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BiometricAuthCollector(collector))
    }
}
