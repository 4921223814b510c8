/*
 * Defines the user actions that the settings screen sends to its event handler.
 */
package cz.calvavex.app.ui.settings

import cz.calvavex.app.model.Language

sealed class SettingsEvent {
    class EnableBiometric(val enable: Boolean) : SettingsEvent()
    class LanguageChange(val newLanguage: Language) : SettingsEvent()
    class DeleteAllData : SettingsEvent()
}
