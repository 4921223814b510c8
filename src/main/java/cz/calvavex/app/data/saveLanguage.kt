/*
 * Stores a language by its key string rather than the Language value itself.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.LANGUAGE
import cz.calvavex.app.model.Language

suspend fun MutablePreferences.saveLanguage(language: Language) {
    this[LANGUAGE] = language.key
}
