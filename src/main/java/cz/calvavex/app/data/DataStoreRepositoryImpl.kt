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
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DataStoreRepositoryImpl(
    private val dataStore: DataStore<Preferences>
) : DataStoreRepository {

    /**
     * Key names are the persisted identifiers; renaming one orphans values already on disk, which
     * then read as null.
     */
    private companion object {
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

    override val language: Flow<Language?> =
        dataStore.data.map { preferences ->
            preferences[LANGUAGE]?.let { Language.valueOf(it) }
        }

    override val lastSucessFullRequestChannelId: Flow<String?> =
        dataStore.data.map { preferences ->
            preferences[LAST_SUCESSFULL_REQUEST_CHANNEL_ID]
        }

    override val isTutorialCompleted: Flow<Boolean?> =
        dataStore.data.map { preferences ->
            preferences[TUTORIAL_COMPLETED]
        }

    override val totpInfo: Flow<TotpInfoDto?> =
        dataStore.data.map { preferences ->
            preferences[TOTP_INFO_ENCRYPTED]?.let { cypher ->
                try {
                    // Decrypt or parse failures are logged and mapped to null, so corrupt or
                    // unreadable data looks the same to collectors as data never saved.
                    Json.decodeFromString(
                        TotpInfoDto.serializer(),
                        App.appModule.cryptoManager.decrypt(cypher)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

    override val studentCards: Flow<List<StudentCard>?> =
        dataStore.data.map { preferences ->
            preferences[STUDENT_CARDS_ENCRYPTED]?.let { cypher ->
                try {
                    Json.decodeFromString(
                        ListSerializer(StudentCard.serializer()),
                        App.appModule.cryptoManager.decrypt(cypher)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

    override val totpCodeUris: Flow<List<String>?> =
        dataStore.data.map { preferences ->
            preferences[TOTP_CODES_ENCRYPTED]?.let {
                try {
                    Json.decodeFromString(
                        ListSerializer(
                            String.serializer()
                        ), App.appModule.cryptoManager.decrypt(it)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        }

    override val instanceId: Flow<String?> =
        dataStore.data.map { preferences ->
            preferences[INSTANCE_ID]
        }

    override val biometricAuth: Flow<Boolean?> =
        dataStore.data.map { preferences ->
            preferences[BIOMETRIC_AUTH]
        }

    override val currentPin: Flow<String?> =
        dataStore.data.map { preferences ->
            preferences[PIN]
        }

    override val bearerToken: Flow<String?> =
        dataStore.data.map { preferences ->
            preferences[BEARER_TOKEN]?.let { App.appModule.cryptoManager.decrypt(it) }
        }

    override val refreshToken: Flow<String?> =
        dataStore.data.map { preferences ->
            preferences[REFRESH_TOKEN]?.let { App.appModule.cryptoManager.decrypt(it) }
        }


    override suspend fun saveLanguage(language: Language) {
        // Stored as the enum name via toString, which is what valueOf in the language flow reads
        // back; overriding toString on Language would break the round trip.
        dataStore.edit { it[LANGUAGE] = language.toString() }
    }


    override suspend fun saveLastSucessfullRequestChannelId(channelId: String?) {
        dataStore.edit {
            // Null clears the stored channel id rather than writing a placeholder.
            if (channelId == null) {
                it.remove(LAST_SUCESSFULL_REQUEST_CHANNEL_ID)
            } else {
                it[LAST_SUCESSFULL_REQUEST_CHANNEL_ID] = channelId
            }
        }
    }

    override suspend fun saveTutorialCompleted(completed: Boolean) {
        dataStore.edit { it[TUTORIAL_COMPLETED] = completed }
    }

    override suspend fun saveStudentCards(studentCards: List<StudentCard>?) {
        // Serialization runs before edit so that only the encryption and write happen inside the
        // transaction.
        val studentCardsJson =
            studentCards?.let {
                Json.encodeToString(
                    ListSerializer(StudentCard.serializer()), it
                )
            }
        dataStore.edit {
            // Passing null deletes the key, so the flow emits null again instead of an empty list.
            if (studentCardsJson == null) {
                it.remove(STUDENT_CARDS_ENCRYPTED)
            } else {
                // The list is stored as encrypted JSON; studentCards reverses this with decrypt
                // then decode.
                it[STUDENT_CARDS_ENCRYPTED] = App.appModule.cryptoManager.encrypt(studentCardsJson)
            }
        }
    }

    override suspend fun saveTotpCodeUris(totpCodeUris: List<String>?) {
        val urisJson =
            totpCodeUris?.let { Json.encodeToString(ListSerializer(String.serializer()), it) }
        dataStore.edit {
            if (urisJson == null) {
                it.remove(TOTP_CODES_ENCRYPTED)
            } else {
                it[TOTP_CODES_ENCRYPTED] = App.appModule.cryptoManager.encrypt(urisJson)
            }
        }
    }


    override suspend fun addTotpCodeUri(totpCodeUri: String) {
        // The read, change and write run inside one edit block, so DataStore serializes concurrent
        // add and remove calls and none of them loses another's update.
        dataStore.edit { preferences ->
            val encryptedUris = preferences[TOTP_CODES_ENCRYPTED]

            val currentUris = encryptedUris?.let {
                // A stored value that cannot be decrypted or parsed is treated as empty, so adding
                // a URI then overwrites it with a list holding only the new URI.
                try {
                    Json.decodeFromString(
                        ListSerializer(
                            String.serializer()
                        ),
                        App.appModule.cryptoManager.decrypt(it)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList()
                }
            } ?: emptyList()

            // An already stored URI is moved to the end instead of being duplicated
            val newUris = currentUris.filter { uri -> uri != totpCodeUri } + totpCodeUri
            val json = Json.encodeToString(
                ListSerializer(String.serializer()), newUris
            )
            preferences[TOTP_CODES_ENCRYPTED] = App.appModule.cryptoManager.encrypt(json)
        }
    }

    override suspend fun removeTotpCodeUri(totpCodeUri: String) {
        dataStore.edit { preferences ->
            val encryptedUris = preferences[TOTP_CODES_ENCRYPTED]

            // Unlike addTotpCodeUri, a decrypt or parse failure here is not caught, so it
            // propagates out of edit and the stored list is left unchanged.
            val currentUris = encryptedUris?.let {
                Json.decodeFromString(
                    ListSerializer(String.serializer()),
                    App.appModule.cryptoManager.decrypt(it)
                )
            } ?: emptyList()

            val newUris = currentUris.filter { uri -> uri != totpCodeUri }
            // Removing the last URI deletes the key, so totpCodeUris then emits null rather than
            // an empty list.
            if (newUris.isEmpty()) {
                preferences.remove(TOTP_CODES_ENCRYPTED)
            } else {
                val encrytedNewUris = App.appModule.cryptoManager.encrypt(
                    Json.encodeToString(
                        ListSerializer(String.serializer()), newUris
                    )
                )
                preferences[TOTP_CODES_ENCRYPTED] = encrytedNewUris
            }
        }
    }

    override suspend fun saveTotpInfo(totpInfo: TotpInfoDto?) {
        val totpInfoJson =
            totpInfo?.let {
                Json.encodeToString(
                    TotpInfoDto.serializer(), it
                )
            }
        dataStore.edit {
            if (totpInfoJson == null) {
                it.remove(TOTP_INFO_ENCRYPTED)
            } else {
                it[TOTP_INFO_ENCRYPTED] = App.appModule.cryptoManager.encrypt(totpInfoJson)
            }
        }
    }

    override suspend fun saveInstanceId(instanceId: String) {
        dataStore.edit {
            it[INSTANCE_ID] = instanceId
        }
    }

    override suspend fun saveBiometricAuth(enable: Boolean) {
        dataStore.edit {
            it[BIOMETRIC_AUTH] = enable
        }
    }

    override suspend fun savePin(pin: String) {
        dataStore.edit {
            it[PIN] = pin
        }
    }

    override suspend fun saveBearerToken(token: String) {
        dataStore.edit {
            // Only the encrypted form is written; bearerToken decrypts it on every emission.
            it[BEARER_TOKEN] = App.appModule.cryptoManager.encrypt(token)
        }
    }

    override suspend fun saveRefreshToken(token: String) {
        dataStore.edit {
            it[REFRESH_TOKEN] = App.appModule.cryptoManager.encrypt(token)
        }
    }

    /**
     * Clears every key in this DataStore, including language, tutorial state and instance id, not
     * just credentials.
     */
    override suspend fun cleanAll() {
        dataStore.edit {
            it.clear()
        }
    }
}
