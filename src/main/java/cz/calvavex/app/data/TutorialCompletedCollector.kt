/*
 * Maps each preferences snapshot to the tutorial completion flag, and treats an unset key as
 * false.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TutorialCompletedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[DataStoreRepositoryImpl.TUTORIAL_COMPLETED] ?: false)
    }
}
