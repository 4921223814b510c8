package cz.calvavex.app.utils

enum class ErrorType {
    /** The server answered 403: the user may not use this service. */
    NotAllowed,
    /** The server answered 401. */
    Unauthorized,
}
