/*
 * Turns each Preferences snapshot from the source into one emission of the stored bearer token, or
 * null when the key is absent.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BearerTokenFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(BearerTokenFlowCollector(collector))
    }

}
