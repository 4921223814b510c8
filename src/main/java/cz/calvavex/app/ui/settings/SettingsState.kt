package cz.calvavex.app.ui.settings

import cz.calvavex.app.model.Language

/**
 * What the settings list shows: the user from the token, the system's notification switch and the
 * stored preferences.
 */
data class SettingsState(
    val userName: String? = null,
    val email: String? = null,
    val notificationGranted: Boolean = false,
    val language: Language = Language.ENGLISH,
    val biometricEnabled: Boolean = false,
    val scratchCodes: List<Int>? = null,
)
