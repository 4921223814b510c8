/*
 * Fetches student cards from the API as a flow of Resource states, caching successful results in
 * the DataStore repository and falling back to the cached cards on failure. Loading is emitted
 * first, then a Success or an Error. A 403 clears the cache and reports NotAllowed with no data.
 */
package cz.calvavex.app.data

import cz.calvavex.app.ui.studentCards.StudentCard
import cz.calvavex.app.utils.ErrorType
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import retrofit2.HttpException
import java.io.IOException

class StudentCardsRepositoryImpl(
    private val api: BaseApi,
    private val dataStoreRepository: DataStoreRepository,
) : StudentCardsRepository {

    override fun getStudentCards(): Flow<Resource<List<StudentCard>>> =
        flow {
            emit(Resource.Loading())
            try {
                val response = api.studentCards()
                // Any 2xx code counts as success; a null body becomes an empty list, so a 204
                // caches and emits no cards.
                if (response.code() in 200..299) {
                    val cards = response.body().orEmpty().map { it.toStudentCard() 
                    }
                    dataStoreRepository.saveStudentCards(cards)
                    emit(Resource.Success(data = cards))
                } else if (response.code() == 403) {
                    dataStoreRepository.saveStudentCards(null)
                    emit(Resource.Error(
                        message = "Neco se nepovedlo",
                        data = null,
                        errorType = ErrorType.NotAllowed,
                    ))
                } else {
                    // Other codes, such as 500, leave the cache untouched and attach its current
                    // cards to the error.
                    emit(Resource.Error(
                        message = "Neco se nepovedlo",
                        data = dataStoreRepository.studentCards.first(),
                    ))
                }
            } catch (e: HttpException) {
                emit(Resource.Error(
                    message = "Neco se nepovedlo",
                    data = dataStoreRepository.studentCards.first(),
                ))
            } catch (e: IOException) {
                // Network failures use the same fallback; first() suspends until the stored flow
                // emits.
                emit(Resource.Error(
                    message = "Neco se nepovedlo",
                    data = dataStoreRepository.studentCards.first(),
                ))
            } 
        }
}
