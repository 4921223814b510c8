package cz.calvavex.app.data

import androidx.datastore.preferences.core.MutablePreferences
import cz.calvavex.app.App
import cz.calvavex.app.data.DataStoreRepositoryImpl.Companion.TOTP_CODES_ENCRYPTED
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Decrypts the stored list, removes every entry equal to the given URI, and writes the rest back
 * encrypted; a missing key acts as an empty list.
 */
suspend fun MutablePreferences.removeTotpCodeUri(totpCodeUri: String) {
    val remaining = (this[TOTP_CODES_ENCRYPTED]?.let {
            try {
                Json.decodeFromString(
                    ListSerializer(String.serializer()),
                    App.appModule.cryptoManager.decrypt(it)
                )
            } catch (e: Exception) {
                // A value that fails to decrypt or parse is left as it is, so no stored code is
                // lost by removing one.
                e.printStackTrace()
                return
            }
        } ?: listOf())
        .filter { it != totpCodeUri }
    // The stored entry is dropped entirely once no codes are left
    if (remaining.isEmpty()) {
        // Removing instead of storing an empty list means later readers see a missing key.
        remove(TOTP_CODES_ENCRYPTED)
    } else {
        this[TOTP_CODES_ENCRYPTED] = App.appModule.cryptoManager.encrypt(
            Json.encodeToString(
                ListSerializer(String.serializer()),
                remaining
            )
        )
    }
}
