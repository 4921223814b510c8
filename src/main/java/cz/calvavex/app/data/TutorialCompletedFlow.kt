/*
 * Presents the tutorial completion flag as a Boolean flow by routing the source's preferences
 * through a TutorialCompletedCollector.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TutorialCompletedFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TutorialCompletedCollector(collector))
    }
}
