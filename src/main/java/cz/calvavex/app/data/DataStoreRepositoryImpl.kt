/*
 * Keeps the app's settings, PIN, tokens, TOTP data and student cards in one Preferences DataStore.
 * Each value is read through a Flow object built on dataStore.data and written inside a suspend
 * dataStore.edit call, either by an extension on the mutable preferences or by an edit-block
 * class. The TOTP URI list is stored as JSON encrypted by App.appModule.cryptoManager, and
 * addTotpCodeUri decrypts, changes and re-encrypts it within a single edit. cleanAll removes every
 * key at once.
 */
package cz.calvavex.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import cz.calvavex.app.App
import cz.calvavex.app.model.Language
import cz.calvavex.app.model.TotpInfoDto
import cz.calvavex.app.ui.studentCards.StudentCard
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DataStoreRepositoryImpl(
    private val dataStore: DataStore<Preferences>
) : DataStoreRepository {

    /**
     * The strings passed to these key factories are the names the values are stored under on disk,
     * so changing one leaves data saved under the old name unread.
     */
    internal companion object {
        val PIN = stringPreferencesKey("PIN")
        val BEARER_TOKEN = stringPreferencesKey("BEARER_TOKEN")
        val REFRESH_TOKEN = stringPreferencesKey("REFRESH_TOKEN")
        val TOTP_SECRET = stringPreferencesKey("TOTP_SECRET")
        val BIOMETRIC_AUTH = booleanPreferencesKey("BIOMETRIC_AUTH")
        val INSTANCE_ID = stringPreferencesKey("INSTANCE_ID")
        val TOTP_INFO_ENCRYPTED = stringPreferencesKey("TOTP_INFO_ENCRYPTED")
        val STUDENT_CARDS_ENCRYPTED = stringPreferencesKey("STUDENT_CARDS_ENCRYPTED")
        val TOTP_CODES_ENCRYPTED = stringPreferencesKey("TOTP_CODES_ENCRYPTED")
        val TUTORIAL_COMPLETED = booleanPreferencesKey("TUTORIAL_COMPLETED")
        val LAST_SUCESSFULL_REQUEST_CHANNEL_ID =
            stringPreferencesKey("LAST_SUCESSFULL_REQUEST_CHANNEL_ID")
        val LANGUAGE =
            stringPreferencesKey("LANGUAGE")
    }

    /**
     * Every flow wraps the same dataStore.data, so each one emits again after any edit commits,
     * even an edit to an unrelated key.
     */
    override val language: Flow<Language> = LanguageFlow(dataStore.data)

    override val lastSucessFullRequestChannelId: Flow<String?> =
        LastRequestChannelIdFlow(dataStore.data)

    override val isTutorialCompleted: Flow<Boolean> = TutorialCompletedFlow(dataStore.data)

    override val totpInfo: Flow<TotpInfoDto?> = TotpInfoFlow(dataStore.data)

    override val studentCards: Flow<List<StudentCard>?> = StudentCardsFlow(dataStore.data)

    override val totpCodeUris: Flow<List<String>> = TotpCodesFlow(dataStore.data)

    override val instanceId: Flow<String?> = InstanceIdFlow(dataStore.data)

    override val biometricAuth: Flow<Boolean> = BiometricAuthFlow(dataStore.data)

    override val currentPin: Flow<String> = PinDecryptFlow(dataStore.data)

    override val bearerToken: Flow<String?> = BearerTokenFlow(dataStore.data)

    override val refreshToken: Flow<String?> = RefreshTokenFlow(dataStore.data)


    override suspend fun saveLanguage(language: Language) {
        // Stored as the language key, which getTypeByKey in the language flow reads back.
        dataStore.edit { it.saveLanguage(language) }
    }


    override suspend fun saveLastSucessfullRequestChannelId(channelId: String?) {
        dataStore.edit {
            // A null channel id deletes the key rather than storing a value, so
            // lastSucessFullRequestChannelId can emit null again.
            if (channelId == null) {
                it.remove(LAST_SUCESSFULL_REQUEST_CHANNEL_ID)
            } else {
                it.saveLastSucessfullRequestChannelId(channelId)
            }
        }
    }

    override suspend fun saveTutorialCompleted(completed: Boolean) {
        dataStore.edit(SaveTutorialCompletedEdit(completed))
    }

    override suspend fun saveStudentCards(studentCards: List<StudentCard>?) {
        val studentCardsJson =
            studentCards?.let {
                Json.encodeToString(
                    ListSerializer(StudentCard.serializer()), it
                )
            }
        // Passing null deletes the key, so the flow emits null again instead of an empty list. The
        // list is stored as encrypted JSON; studentCards reverses this with decrypt then decode.
        dataStore.edit { it.saveStudentCards(studentCardsJson) }
    }

    override suspend fun saveTotpCodeUris(totpCodeUris: List<String>?) {
        val urisJson =
            totpCodeUris?.let { Json.encodeToString(ListSerializer(String.serializer()), it) }
        dataStore.edit(SaveTotpCodeUrisEdit(urisJson))
    }


    /**
     * The read, change and write all happen inside one edit block, which DataStore runs one at a
     * time, so two adds running together cannot overwrite each other's URI.
     */
    override suspend fun addTotpCodeUri(totpCodeUri: String) {
        dataStore.edit { preferences ->
            val encryptedUris = preferences[TOTP_CODES_ENCRYPTED]

            // A missing key gives an empty list, so the first add stores a one-element list.
            val currentUris = encryptedUris?.let {
                try {
                    Json.decodeFromString(
                        ListSerializer(
                            String.serializer()
                        ),
                        App.appModule.cryptoManager.decrypt(it)
                    )
                } catch (e: Exception) {
                    // If decrypting or decoding fails, the stored list is treated as empty, and
                    // the write below replaces it with a list holding only the new URI.
                    e.printStackTrace()
                    emptyList()
                }
            } ?: emptyList()

            // An already stored URI is moved to the end instead of being duplicated
            val newUris = currentUris.filter { uri -> uri != totpCodeUri } + totpCodeUri
            val json = Json.encodeToString(
                ListSerializer(String.serializer()), newUris
            )
            // The JSON is encrypted before it is stored, so the key never holds the plain list.
            preferences[TOTP_CODES_ENCRYPTED] = App.appModule.cryptoManager.encrypt(json)
        }
    }

    override suspend fun removeTotpCodeUri(totpCodeUri: String) {
        // Removing the last URI deletes the key; totpCodeUris then emits an empty list.
        dataStore.edit { it.removeTotpCodeUri(totpCodeUri) }
    }

    override suspend fun saveTotpInfo(totpInfo: TotpInfoDto?) {
        val totpInfoJson =
            totpInfo?.let {
                Json.encodeToString(
                    TotpInfoDto.serializer(), it
                )
            }
        dataStore.edit(SaveTotpInfoEdit(totpInfoJson))
    }

    override suspend fun saveInstanceId(instanceId: String) {
        dataStore.edit {
            it.saveInstanceId(instanceId)
        }
    }

    override suspend fun saveBiometricAuth(enable: Boolean) {
        dataStore.edit {
            it.saveBiometricAuth(enable)
        }
    }

    override suspend fun savePin(pin: String) {
        dataStore.edit {
            it.savePin(pin)
        }
    }

    override suspend fun saveBearerToken(idToken: String?) {
        dataStore.edit {
            it.saveBearerToken(idToken)
        }
    }

    override suspend fun saveRefreshToken(token: String?) {
        dataStore.edit {
            it.saveRefreshToken(token)
        }
    }

    /**
     * clear() deletes every key in this DataStore, including the PIN, both tokens, the instance
     * id, the language and the tutorial flag, not just the TOTP and card data.
     */
    override suspend fun cleanAll() {
        dataStore.edit {
            it.clear()
        }
    }
}
