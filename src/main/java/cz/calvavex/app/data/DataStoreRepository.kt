/*
 * Declares the app's persisted state: each stored value is read as a Flow and changed through a
 * matching suspend save method, and cleanAll wipes it.
 */
package cz.calvavex.app.data

import cz.calvavex.app.model.Language
import cz.calvavex.app.model.TotpInfoDto
import cz.calvavex.app.ui.studentCards.StudentCard
import kotlinx.coroutines.flow.Flow

interface DataStoreRepository {

    suspend fun saveBearerToken(idToken: String?)
    suspend fun saveRefreshToken(token: String?)
    val bearerToken: Flow<String?>
    val refreshToken: Flow<String?>

    /**
     * The decrypted PIN, or "Unknown" when none is stored or it cannot be decrypted.
     */
    val currentPin: Flow<String>
    val studentCards: Flow<List<StudentCard>?>
    val isTutorialCompleted: Flow<Boolean>
    val instanceId: Flow<String?>
    val totpInfo: Flow<TotpInfoDto?>
    /**
     * addTotpCodeUri and removeTotpCodeUri change a single entry of the list this Flow emits,
     * while saveTotpCodeUris replaces the whole list.
     */
    val totpCodeUris: Flow<List<String>>
    val lastSucessFullRequestChannelId: Flow<String?>
    val language: Flow<Language>
    val biometricAuth: Flow<Boolean>

    suspend fun savePin(pin: String)
    suspend fun saveStudentCards(studentCards: List<StudentCard>?)
    suspend fun saveTutorialCompleted(completed: Boolean)
    suspend fun saveInstanceId(instanceId: String)
    suspend fun saveTotpInfo(totpInfo: TotpInfoDto?)
    suspend fun saveTotpCodeUris(totpCodeUris: List<String>?)
    suspend fun addTotpCodeUri(totpCodeUri: String)
    suspend fun removeTotpCodeUri(totpCodeUri: String)
    suspend fun saveLastSucessfullRequestChannelId(channelId: String?)
    suspend fun saveLanguage(language: Language)
    suspend fun saveBiometricAuth(enable: Boolean)
    suspend fun cleanAll()
}
