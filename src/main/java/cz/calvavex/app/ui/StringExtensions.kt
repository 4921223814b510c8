package cz.calvavex.app.ui

/**
 * This string, or null when it is blank.
 */
fun String.ifNotBlank(): String? = if (isNotBlank()) this else null
