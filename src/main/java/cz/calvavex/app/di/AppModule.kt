package cz.calvavex.app.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Base address for the app's general API calls, kept apart from the authentication server address.
 */
val GENERAL_URL = "https://api.example/api"
val CAS_URL = "https://auth.example/cas/actuator/totpNotification/notify"

/**
 * 20 MiB: 20 * 1024 * 1024 = 20,971,520 bytes for the student card photo cache.
 */
private const val StudentCardPhotoCacheSizeBytes = 20L * 1024 * 1024

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "DATA_STORE")
