/*
 * Stores the biometric authentication flag under its preference key, overwriting any earlier
 * value.
 */
package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.BIOMETRIC_AUTH

suspend fun MutablePreferences.saveBiometricAuth(enable: Boolean) {
    this[BIOMETRIC_AUTH] = enable
}
