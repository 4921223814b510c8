package cz.calvavex.app.utils

/**
 * Result of a repository call as it moves from loading to success or error.
 */
sealed class Resource<T>(
    val data: T? = null,
    val message: String? = null,
    val errorType: ErrorType? = null,
) {
    class Success<T>(data: T?) : Resource<T>(data)
    class Error<T>(message: String, data: T? = null, errorType: ErrorType? = null) : Resource<T>(data, message, errorType)
    class Loading<T> : Resource<T>()
}
