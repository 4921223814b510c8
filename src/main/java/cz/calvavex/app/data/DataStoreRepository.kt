package cz.calvavex.app.data

import cz.calvavex.app.model.Language
import cz.calvavex.app.model.TotpInfoDto
import cz.calvavex.app.ui.studentCards.StudentCard
import kotlinx.coroutines.flow.Flow

/**
 * Persisted app state, exposed as Flows for reading and suspend functions for writing.
 */
interface DataStoreRepository {

    suspend fun saveBearerToken(token: String)
    suspend fun saveRefreshToken(token: String)
    fun getBearerToken(): Flow<String?>
    fun getRefreshToken(): Flow<String?>

    fun getCurrentPin(): Flow<String?>
    fun getStudentCards(): Flow<List<StudentCard?>?>
    fun isTutorialCompleted(): Flow<Boolean>
    fun getInstanceId(): Flow<String?>
    fun getTotpInfo(): Flow<TotpInfoDto?>
    fun getTotpCodeUris(): Flow<List<String>>
    fun getLastSucessFullRequestChannelId(): Flow<String?>
    fun getLanguage(): Flow<Language?>
    fun getBiometricAuth(): Flow<Boolean?>

    suspend fun savePin(pin: String)
    suspend fun saveStudentCards(studentCards: List<StudentCard>)
    suspend fun saveTutorialCompleted(completed: Boolean)
    suspend fun saveInstanceId(instanceId: String)
    suspend fun saveTotpInfo(totpInfo: TotpInfoDto)
    suspend fun saveTotpCodeUris(totpCodeUris: List<String>)
    /**
     * Adds or removes one URI from the stored list without replacing the whole list, unlike
     * saveTotpCodeUris.
     */
    suspend fun addTotpCodeUri(totpCodeUri: String)
    suspend fun removeTotpCodeUri(totpCodeUri: String)
    suspend fun saveLastSucessfullRequestChannelId(channelId: String)
    suspend fun saveLanguage(language: Language)
    suspend fun saveBiometricAuth(enable: Boolean)
    /**
     * Clears everything stored here, including tokens, PIN and cards.
     */
    suspend fun cleanAll()
}
