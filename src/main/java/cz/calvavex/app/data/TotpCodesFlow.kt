/*
 * Exposes the decrypted TOTP code list as a non-null flow by collecting the source through a
 * TotpCodesCollector.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TotpCodesFlow(private val source: Flow<Preferences>) : Flow<List<String>> {

    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(TotpCodesCollector(collector))
    }
}
