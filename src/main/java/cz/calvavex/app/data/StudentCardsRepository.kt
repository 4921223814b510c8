package cz.calvavex.app.data

import cz.calvavex.app.ui.studentCards.StudentCard
import cz.calvavex.app.utils.Resource
import kotlinx.coroutines.flow.Flow

/**
 * Source of the student cards list, delivered as a Flow of Resource so callers handle success and
 * failure in one stream.
 */
interface StudentCardsRepository {
    fun getStudentCards(): Flow<Resource<List<StudentCard>>>
}
