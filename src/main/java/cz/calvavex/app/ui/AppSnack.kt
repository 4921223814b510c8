package cz.calvavex.app.ui

/**
 * A snackbar message with one action.
 */
data class AppSnack(
    val message: String,
    val actionLabel: String? = null,
    val onPrimaryAction: (() -> Unit)? = null
)
