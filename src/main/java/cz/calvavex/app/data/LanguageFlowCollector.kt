/*
 * Resolves one Preferences snapshot to a Language, handing Language.getTypeByKey the stored key or
 * a fallback key.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.Preferences

import cz.calvavex.app.model.Language

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

class LanguageFlowCollector(
    private val collector: FlowCollector<Language>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without a stored language, use the device language if supported, otherwise English.
        collector.emit(
            Language.getTypeByKey(
                value[DataStoreRepositoryImpl.LANGUAGE]
                    ?: Language.entries.firstOrNull { language ->
                        language.key == Locale.getDefault().language
                    }?.key
                    ?: Language.ENGLISH.key
            )
        )
    }

}
