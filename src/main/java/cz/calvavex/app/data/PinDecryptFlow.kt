/*
 * Wraps a Preferences flow so that each snapshot goes through PinDecryptCollector, which yields
 * one PIN string per upstream emission.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinDecryptFlow(private val upstream: Flow<Preferences>):Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PinDecryptCollector(collector))
    }
}
