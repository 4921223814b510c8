/*
 * Pulls the LAST_SUCESSFULL_REQUEST_CHANNEL_ID value out of each snapshot for
 * LastRequestChannelIdFlow; a missing key is forwarded as null rather than skipped.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastRequestChannelIdFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            value[DataStoreRepositoryImpl.LAST_SUCESSFULL_REQUEST_CHANNEL_ID]
        )
    }

}
